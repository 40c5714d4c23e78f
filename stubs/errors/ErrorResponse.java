// Stand-in for an error response that carries its status code.
package errors;

public class ErrorResponse {
    public final int statusCode;

    public ErrorResponse(int statusCode) {
        this.statusCode = statusCode;
    }
}
