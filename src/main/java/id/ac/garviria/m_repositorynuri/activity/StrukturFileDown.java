/*
 * Maps a JSON record with id and filename to a local file named id-filename under repositorybsi on
 * external storage.
 */
package id.ac.garviria.m_repositorynuri.activity;

import android.os.Environment;

import java.io.File;

import org.json.JSONObject;

class StrukturFileDown {
    public String id;
    public String destinationFileSave;
    public String filePath;
    public String fileName;
    private File mFile;

    public StrukturFileDown(JSONObject json) {
        try {
            this.destinationFileSave = "repositorybsi/";
            this.id = json.getString("id");
            String name = this.id + "-" + json.getString("filename");
            File baseDir = new File(Environment.getExternalStorageDirectory(), this.destinationFileSave);
            File target = new File(baseDir, name);
            // Rejects names that resolve outside the folder; id 7 with filename a/../../x lands
            // above it. Any throw is swallowed, leaving fileName, filePath and mFile null.
            if (!target.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator))
                throw new IllegalArgumentException("Invalid file name: " + name);
            this.fileName = name;
            this.filePath = Environment.getExternalStorageDirectory() + "/" + this.destinationFileSave + fileName;
            this.mFile = new File(filePath);
        } catch (Exception ex) {

        }
    }

    public File getFile(){
        return this.mFile;
    }

    /**
     * mFile is null after a failed constructor; a file not yet written gives 0.
     */
    public long fileSize(){
        return this.mFile.length();
    }
}
