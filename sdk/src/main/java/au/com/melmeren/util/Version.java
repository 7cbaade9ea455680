/*
 * Holds a three-part protocol version with value equality, a matching hash and a dotted string
 * form; the no-argument constructor leaves it at 0.0.0 for the setters to fill.
 */
package au.com.melmeren.util;

/** Protocol version major.minor.revision. */
public class Version {

    private int major;

    private int minor;

    private int revision;

    public Version() {
    }

    public Version(int major, int minor, int revision) {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than a class match, so a subclass instance with the same parts
        // compares equal.
        if (!(o instanceof Version)) return false;
        Version that = (Version) o;
        return major == that.major && minor == that.minor && revision == that.revision;
    }

    @Override
    public int hashCode() {
        // Equal parts give equal hashes, as equals needs: 1.2.3 gives (31 + 2) * 31 + 3 = 1026.
        return (major * 31 + minor) * 31 + revision;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + revision;
    }
}
