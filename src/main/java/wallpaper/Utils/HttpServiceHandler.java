/*
 * Performs a blocking HTTP call with java.net and returns the whole response body as a string. The
 * parameters are always URL-encoded into a form body, but only a POST writes them. Any other
 * method value opens the connection with the default GET and ignores them.
 */
package wallpaper.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;

public class HttpServiceHandler {
    /**
     * This is the only method value the handler acts on; every other value results in a plain GET.
     */
    public static final int POST = 2;

    /**
     * Sends the params as a form POST when method is POST and returns the response body, or null
     * when the call fails.
     */
    public String makeServiceCall(String url, int method, List<NameValuePair> params) {
        try {
            StringBuilder form = new StringBuilder();
            // Each pair becomes name=value, and pairs are joined with '&'. For example, (a, "x y")
            // and (b, "1") give "a=x+y&b=1". params must not be null; an empty list gives an empty
            // body.
            for (NameValuePair param : params) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (method == POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            // The \A delimiter makes next() return the whole stream as one token. An empty body
            // has no token, hence the empty string. getInputStream throws for an HTTP error
            // status, and the catch turns that into null.
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
