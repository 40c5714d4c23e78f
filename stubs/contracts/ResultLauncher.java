// Stand-in for an activity result launcher; the code only holds it.
package contracts;

public interface ResultLauncher {
}
