// Stand-in for a holder of one value.
package workdb;

public class ResultHolder {
    public Object value;
}
