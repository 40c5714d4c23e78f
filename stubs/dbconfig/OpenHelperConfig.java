// Stand-in for the configuration a database open helper is built from; the code only passes it on.
package dbconfig;

public class OpenHelperConfig {
}
