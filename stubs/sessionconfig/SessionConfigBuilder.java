// Stand-in for the builder form of a capture session configuration; it edits the same lists.
package sessionconfig;

public class SessionConfigBuilder extends SessionConfigBase {
}
