import se.ralrario.httpwrapper.Http;

/**
 * Requests a URL with Http and prints the response code, the body and any exception.
 * With name=value arguments after the URL, they are sent as form fields (a POST).
 * Run after the build: java -cp target/httpwrapper-1.0.jar example/Fetch.java URL [name=value ...]
 */
public class Fetch {
	
	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("Usage: java -cp target/httpwrapper-1.0.jar example/Fetch.java URL [name=value ...]");
			System.exit(2);
		}
		Http http = new Http(args[0]);
		for (int i = 1; i < args.length; i++) {
			String[] field = args[i].split("=", 2);
			http.form(field[0], field.length > 1 ? field[1] : "");
		}
		http.execSilently();
		System.out.println(http.respCode());
		System.out.println(http.respData());
		if (http.ioException() != null) {
			System.out.println(http.ioException());
		}
	}
}
