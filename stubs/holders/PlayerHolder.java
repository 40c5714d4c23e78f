// Stand-in for a player holder: its controller and its registry map of entries.
package holders;

public class PlayerHolder {
    public Object controller;
    public Object registry;
}
