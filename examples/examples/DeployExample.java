/*
 * Connects to a Deploy server with the URL and token from the command line, prints the integration
 * version, then prints each application with its external id and components, and each environment
 * with the id of its application.
 */
package examples;

import com.torrotix.urelease.integration.deploy.DeployFactory;
import com.torrotix.urelease.integration.models.UDApplication;
import com.torrotix.urelease.integration.models.UDApplicationEnvironment;

/** Lists a Deploy server's applications and environments. args: server URL, token */
public class DeployExample {

    public static void main(String[] args) {
        // Needs at least two arguments; with fewer, the array access throws before any request is
        // made.
        DeployFactory deploy = new DeployFactory(args[0], args[1], 0);
        System.out.println("Integration version " + deploy.getIntegrationVersion());
        for (UDApplication application : deploy.getApplications()) {
            System.out.println("Application " + application.getName() + " " + application.getExternalId()
                + ", components " + application.getComponents());
        }
        for (UDApplicationEnvironment environment : deploy.getEnvironments()) {
            System.out.println("Environment " + environment.getName() + " of application " + environment.getApplicationId());
        }
    }
}
