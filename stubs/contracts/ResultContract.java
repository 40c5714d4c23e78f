// Stand-in for an activity result contract; the code only holds it.
package contracts;

public interface ResultContract {
}
