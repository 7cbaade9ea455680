/*
 * Base for replaying a CSV recording kept in a bluetest folder on external storage. load reads the
 * file line by line, drops the first line as a header and passes each later line to the subclass's
 * handleRecord.
 */
package au.com.melmeren.point.net.engine.simulation;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

abstract class SessionPlayer {

    public static String logTag = "SessionPlayer";

    protected static boolean sessionExists( String fileName )
    {
        boolean exists = false;
        String folder = Environment.getExternalStorageDirectory().getPath() + "/" + "bluetest";
        File fSource = new File( folder );

        if( fSource.exists() ) {
            File fFile = new File( fSource, fileName );
            if( fFile.exists() ) {
                exists = true;
            }
        }
        return exists;
    }

    /**
     * Calls handleRecord while loading, so a subclass must set up whatever it fills before calling
     * load, as SessionLocationPlayer's constructor does. A missing folder loads nothing silently,
     * while a missing file is logged.
     */
    protected void load( String fileName )
    {
        String folder = Environment.getExternalStorageDirectory().getPath() + "/" + "bluetest";
        File fSource = new File( folder );

        if( fSource.exists() ) {

            File fFile = new File( fSource, fileName );

            try {
                Scanner input = new Scanner(fFile);
                boolean header = true;
                while (input.hasNextLine()) {

                    String line = input.nextLine();

                    if (!header)                // skip header
                        handleRecord(line);
                    else
                        header = false;
                }
                input.close();
            } catch (FileNotFoundException ex) {
                Log.e(logTag, ex.toString());
            }
        }
    }

    protected abstract void handleRecord( String record );
}
