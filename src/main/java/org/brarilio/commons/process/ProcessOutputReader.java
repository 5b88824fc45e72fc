/*
 * Drains a process's stdout and stderr line by line and gives each line to a handler, or prints it
 * to System.out or System.err when no handler is set. run reads stderr on a helper thread while
 * the calling thread reads stdout, then joins the helper. This empties both pipes at once, so
 * neither fills while the other is read. start runs the same work on a background thread, join
 * waits for the reader threads, and runAndWaitFor reads on the calling thread and then waits for
 * the process to exit.
 */
package org.brarilio.commons.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class ProcessOutputReader implements ProcessOutputLineHandler, Runnable {

    protected Process process;
    protected String charset;

    protected ProcessOutputLineHandler outputHandler;

    protected Thread stdErrReader;
    protected Thread stdOutReader;

    public ProcessOutputReader(Process process) {
        this.process = process;
        // file.encoding names the platform default charset. A null charset passed to another
        // constructor falls back to the platform default through makeReader.
        this.charset = System.getProperty ("file.encoding");
    }

    public ProcessOutputReader(Process process, ProcessOutputLineHandler outputHandler) {
        this.process = process;
        this.charset = System.getProperty ("file.encoding");
        this.outputHandler = outputHandler;
    }

    public ProcessOutputReader(Process process, String charset) {
        this.process = process;
        this.charset = charset;
    }

    public ProcessOutputReader(Process process, String charset, ProcessOutputLineHandler outputHandler) {
        this.process = process;
        this.charset = charset;
        this.outputHandler = outputHandler;
    }

    public Process getProcess() {
        return process;
    }

    public void setCharset(String name) {
        charset = name;
    }

    public void setOutputHandler(ProcessOutputLineHandler outputHandler) {
        this.outputHandler = outputHandler;
    }

    protected BufferedReader makeReader(InputStream in) throws UnsupportedEncodingException {
        InputStreamReader ir=charset==null ? new InputStreamReader(in): new InputStreamReader(in, charset);
        return new BufferedReader( ir );
    }

    @Override
    public void handleStdout(String line) {
        // Handler exceptions are printed and reading goes on with the next line.
        if( outputHandler!=null ) {
            try {
                outputHandler.handleStdout(line);
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println( line );
        }
    }

    protected void readStdout(InputStream in) throws IOException {
        BufferedReader r=makeReader( in );
        do {
            String line=r.readLine();
            if( line==null )break;
            handleStdout( line );
        } while(true);
        // Only end of stream stops the loop, that is, when the process closes this stream.
        in.close();
    }

    @Override
    public void handleStderr(String line) {
        if( outputHandler!=null ) {
            try {
                outputHandler.handleStderr(line);
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            System.err.println( line );
        }
    }

    protected void readStderr(InputStream in) throws IOException {
        BufferedReader r=makeReader( in );
        do {
            String line=r.readLine();
            if( line==null )break;
            handleStderr( line );
        } while(true);
        in.close();
    }

    @Override
    public void run() {

        stdErrReader=new Thread(){
            @Override
            public void run() {
                try {
                    readStderr( process.getErrorStream() );
                } catch(Exception e) {
                }
            }
        };
        stdErrReader.start();

        try {
            // An IOException quietly ends stdout reading, and the stderr thread is still joined
            // below.
            readStdout( process.getInputStream() );
        } catch(IOException e) {
        }

        try {
            stdErrReader.join();
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void runAndWaitFor() {
        run();
        // The wait is retried after an interrupt as long as the process is alive, so an interrupt
        // cannot cut it short.
        do {
            try {
                process.waitFor();
                break;
            }
            catch(InterruptedException e) {
            }
        } while( process.isAlive() );
    }

    public synchronized void start() {
        // The null check runs under the lock, so repeated calls start only one thread.
        if(this.stdOutReader==null) {
            stdOutReader=new Thread(this);
            stdOutReader.start();
        }
    }

    public void join() throws InterruptedException {
        if(stdErrReader !=null) {
            stdErrReader.join();
        }
        if(stdOutReader !=null) {
            stdOutReader.join();
        }
    }

}
