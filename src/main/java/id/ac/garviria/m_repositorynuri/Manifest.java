/*
 * Declares the package's C2D_MESSAGE permission name as a string constant.
 */
package id.ac.garviria.m_repositorynuri;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="id.ac.garviria.m_repositorynuri.permission.C2D_MESSAGE";
    }
}
