/**
 * Callback for an asynchronous HTTP request: one method for a reply and one for a failure.
 */
public interface HttpResponseHandler {

    public void handleHttpResponse(String parm1, String parm2);

    public void handleHttpError(String parm1, String parm2);
}
