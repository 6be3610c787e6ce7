/**
 * Callback pair for finished requests: response text on success, error text otherwise.
 */
public interface HttpResponseHandler {

    public void handleHttpResponse(String request, String response);

    public void handleHttpError(String request, String error);
}
