/*
 * Background thread that connects to the engine's host and port, reads framed messages off the
 * stream and passes each decoded text to LocationEngine.parseJsonString. run() loops over frames
 * while running is true. readFully fills fixed-size buffers one byte at a time and clears running
 * at end of stream, which ends the loop and closes the socket. A byte that is not a start marker
 * is dropped and the next one tried, and a header whose fifth byte is not the end marker is
 * dropped whole.
 */
package au.com.melmeren.point.net.engine.simulation;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

class SocketReader extends Thread {
    final LocationEngine engine;
    private final int bufferSize = 256;
    /**
     * Set true only once the socket is connected, so LocationEngine sees a reader that is still
     * connecting as not running; readFully clears it at end of stream.
     */
    private boolean running = false;
    private Socket socket = null;

    SocketReader( final LocationEngine aEngine )
    {
        this.engine = aEngine;
    }

    public boolean isRunning()
    {
        return running;
    }

    @Override
    public void run()
    {
        Log.d("LocationEngine", "run()");
        byte[] controlBytes = new byte[1];
        byte[] buffer = new byte[5];

        try
        {
            socket = new Socket(engine.host, engine.port);
            InputStream input = socket.getInputStream();
            running = true;

            while (running) {
                // frame: start marker 0x02, 4-byte big-endian length, end marker 0x03, then the JSON text
                if( readFully( input, controlBytes ) && controlBytes[0] == 0x02 ) {

                    if( readFully( input, buffer ) && buffer[4] == 0x03 ) {
                        // Example: header bytes 00 00 01 2C give a length of 300. A set top bit
                        // makes the int negative, and then that frame's body is not read.
                        int stringLength = (buffer[0] & 0xFF) << 24 |
                                (buffer[1] & 0xFF) << 16 |
                                (buffer[2] & 0xFF) << 8 |
                                (buffer[3] & 0xFF);

                        Log.d("LocationEngine", "run(): stringLength: " + stringLength);

                        if( stringLength >= 0 ) {
                            byte[] messageBuffer = readMessage( input, stringLength );
                            if( messageBuffer != null ) {
                                String jsonString = new String(messageBuffer);
                                engine.parseJsonString(jsonString);
                            }
                        }
                    }
                }
            }
        }
        catch( IOException e )
        {
            Log.e("LocationEngine", "run() " + e.toString());
        }
        finally
        {
            // Closed here on every path, a failed read included.
            try
            {
                if( socket != null )
                    socket.close();
            }
            catch( IOException e )
            {
                Log.e("LocationEngine", "run() " + e.toString());
            }
            socket = null;
        }
    }

    private byte[] readMessage( InputStream aInput, int aLength ) throws IOException
    {
        // collect the message in chunks so memory grows only with the bytes actually received
        ByteArrayOutputStream message = new ByteArrayOutputStream( Math.min( aLength, bufferSize ) );
        byte[] chunk = new byte[bufferSize];
        int remaining = aLength;

        while( running && remaining > 0 ) {
            byte[] part = remaining < chunk.length ? new byte[remaining] : chunk;
            if( !readFully( aInput, part ) )
                return null;
            message.write( part, 0, part.length );
            remaining -= part.length;
        }

        return remaining == 0 ? message.toByteArray() : null;
    }

    /**
     * Returns true only when every byte of aBuffer was filled; an IOException from read propagates
     * to run(), which closes the socket.
     */
    private boolean readFully( InputStream aInput, byte[] aBuffer)  throws IOException
    {
        int pos = 0;
        boolean ok = false;
        byte[] b = new byte[1];

        // read one byte at a time until the buffer is full or the reader is stopped
        do
        {
            if( aInput.read(b) != -1 )
                aBuffer[pos++] = b[0];
            else
                running = false;    // end of stream: stop instead of spinning
        }
        while( running && pos < aBuffer.length );

        if( pos == aBuffer.length )
            ok = true;

        return ok;
    }
}
