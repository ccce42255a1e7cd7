/*
 * Holds the server base string and the request paths the app uses, all as string constants under
 * "/index.php". Nearly all paths point to list or summary endpoints under "/api".
 */
package id.ac.garviria.m_repositorynuri.library;

public class HttpKonstanta {

    public static final String baseUrl = "repository.example";  //Link di Web Service

    public static final String path_division = "/index.php/api/listdivisi";
    /**
     * Unlike the others this path ends with "/", so a following segment can be appended to it
     * directly.
     */
    public static final String path_unduhitem = "/index.php/unduh/item/";
    public static final String path_statisticcache = "/index.php/api/rekap";
    public static final String path_category = "/index.php/api/listcategory";
    public static final String path_listfiles = "/index.php/api/listfiles";
    public static final String path_listauthors = "/index.php/api/listauthors";
    public static final String path_item = "/index.php/api/listitem";
    public static final String path_kontributor = "/index.php/api/listkontributor";
    public static final String path_subject = "/index.php/api/listsubject";
    public static final String path_listperiode = "/index.php/api/listperiode";
}
