package examples;

import com.jayway.restassured.RestAssured;
import com.torrotix.release.rest.models.internal.InternalClients;
import com.torrotix.release.rest.models.internal.TaskExecution;

/**
 * Parts 004-006: points RestAssured at a Release server and runs a task execution through its
 * lifecycle. Arguments: server URL (with port), user, password.
 */
public class ReleaseExample {

    public static void main(String[] args) {
        RestAssured.baseURI = args[0];
        // Preemptive basic auth sends the credentials with the first request instead of waiting
        // for a 401 challenge.
        RestAssured.authentication = RestAssured.preemptive().basic(args[1], args[2]);

        TaskExecution task = InternalClients.taskExecution().name("Example task").save();
        show("created", task);
        // Each step's get() result is printed, but task keeps the object save returned, so
        // isSucceded below reads that object.
        show("claimed", task.claim().get());
        show("started", task.start().get());
        show("completed", task.complete().get());
        show("reopened", task.reopen().get());
        show("skipped", task.skip().get());
        System.out.println("succeeded: " + task.isSucceded());
    }

    private static void show(String step, TaskExecution task) {
        System.out.println(step + ": " + task.id + " status " + task.status + ", result " + task.result + ", user " + task.userName);
    }
}
