/*
 * Holds a three-part version number, using -1 for any part not given; it has no comparison or
 * parsing logic.
 */
package la.droid.qr.menu;

public class Version {

    /**
     * Package-private fields; -1 marks a part as absent.
     */
    int major = -1;
    int minor = -1;
    int revision = -1;

    public Version(int major, int minor, int revision) {
        super();
        setMajor(major);
        setMinor(minor);
        setRevision(revision);
    }

    /**
     * Example: Version(2, 5) gives major 2, minor 5, revision -1.
     */
    public Version(int major, int minor) {
        this(major, minor, -1);
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

}
