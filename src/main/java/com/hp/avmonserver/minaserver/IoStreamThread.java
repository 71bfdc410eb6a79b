/*
 * Pumps bytes from one stream to another on its own thread: run copies in BUFFER_SIZE chunks until
 * the input reports end of stream, flushes, and closes both buffered wrappers, logging rather than
 * throwing any IO error.
 */
package com.hp.avmonserver.minaserver;

import com.hp.avmon.utils.AvmonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IoStreamThread extends Thread {
    public static final int BUFFER_SIZE = 2048;
    private BufferedInputStream bis;
    private BufferedOutputStream bos;
    private static final Logger logger = LoggerFactory.getLogger(IoStreamThread.class);

    public BufferedInputStream getBis() {
        return bis;
    }

    public void setBis(BufferedInputStream bis) {
        this.bis = bis;
    }

    public BufferedOutputStream getBos() {
        return bos;
    }

    public void setBos(BufferedOutputStream bos) {
        this.bos = bos;
    }

    /**
     * Both streams are wrapped here, so closing the wrappers in run also closes the streams passed
     * in.
     */
    public IoStreamThread(InputStream in, OutputStream os) {
        this.bis = new BufferedInputStream(in);
        this.bos = new BufferedOutputStream(os);
    }

    public synchronized void run() {
        byte[] bufferByte = new byte[BUFFER_SIZE];
        int readLength = 0;
        try {
            // read blocks until data arrives and returns -1 only at end of stream; only the
            // readLength bytes actually read are written, e.g. 100 of the 2048.
            while ((readLength = bis.read(bufferByte)) != -1) {
                bos.write(bufferByte, 0, readLength);
            }
            try {
                bos.flush();
            } catch (IOException e) {
                logger.error(AvmonUtils.fullErrorMessage(e));
            }
        } catch (IOException e) {
            logger.error(AvmonUtils.fullErrorMessage(e));
        } finally {
            try {
                bos.close();
                bis.close();
            } catch (IOException e) {
                logger.error(AvmonUtils.fullErrorMessage(e));
            }
        }
    }
}
