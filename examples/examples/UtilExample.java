package examples;

import com.torrotix.commons.httpcomponentsutil.CloseableHttpClientBuilder;
import com.torrotix.commons.util.ssl.SSLContextProtocolDetector;
import com.torrotix.commons.webext.util.InstalledVersion;

import java.util.Arrays;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Parts 001-003: prints the installed version and the machine's TLS settings, then fetches the
 * URL given (optionally with a user and password) through a pooled client.
 * Arguments: [url [user password]]
 */
public class UtilExample {
    public static void main(String[] args) throws Exception {
        System.out.println("Installed version: " + InstalledVersion.getInstance().getVersion());
        System.out.println("SSL context protocol: " + SSLContextProtocolDetector.detectSslContextProtocol());
        System.out.println("Supported protocols: "
                + Arrays.toString(SSLContextProtocolDetector.getSupportedSslContextProtocols(true)));
        // With no arguments only the version and TLS settings are printed. Credentials are used
        // only when both user and password follow the URL; with exactly two arguments the second
        // is ignored.
        if (args.length > 0) {
            CloseableHttpClientBuilder builder = new CloseableHttpClientBuilder();
            if (args.length > 2) {
                builder.setUsername(args[1]);
                builder.setPassword(args[2]);
                builder.setPreemptiveAuthentication(true);
            }
            builder.setTrustAllCerts(true);
            // The client is closed after the single request, even when execute throws.
            try (CloseableHttpClient client = builder.buildClient()) {
                System.out.println(args[0] + ": " + client.execute(new HttpGet(args[0])).getStatusLine());
            }
        }
    }
}
