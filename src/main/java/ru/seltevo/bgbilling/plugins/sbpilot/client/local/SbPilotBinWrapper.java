/*
 * Runs an external terminal utility as a child process and reads back its result. Each public do*
 * method passes a numeric operation code and its arguments to runProcess, which counts the log
 * lines, starts the binary in workDir, relays its output to the WrapperAction and waits for it to
 * exit. parseE then reads the outcome either from resultFile (parseE1) or, when none is set, from
 * the log lines written by that run (parseE2, which hands longer logs to parseE3), so a do* call
 * must come before parseE. getNeedPrintCheck returns text the utility left in checkFile, and abort
 * kills a running process.
 */
package ru.seltevo.bgbilling.plugins.sbpilot.client.local;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public class SbPilotBinWrapper
{
    /**
     * Receives every trace line, meaning commands, utility output, log lines and exit codes, so
     * the caller can log or show progress.
     */
    public interface WrapperAction
    {
        void line( String line );
    }

    private File binFile;
    private File workDir;

    private String resultFile;
    private String checkFile;
    private String logFile;

    private WrapperAction action;

    /**
     * Chosen by the constructor from os.name (cp866 on Windows, koi8-r elsewhere) and used to
     * decode the result, log and check files; the live process output is read with the platform
     * default charset instead.
     */
    private String charset = null;

    /**
     * Number of log lines present before the last run started, or -1 if the log could not be read
     * then; parseE2 and parseE3 skip that many lines so that only lines written by the run are
     * examined.
     */
    private int logOffset;

    /**
     * Child process of the latest run, kept after it ends so abort can test whether it is still
     * alive.
     */
    private Process process = null;

    int retryCount = 3;

    public SbPilotBinWrapper( File binFile, File workDir, String resultFile, String checkFile, String logFile, WrapperAction action )
    {
        this.binFile = binFile;
        this.workDir = workDir;
        this.resultFile = resultFile;
        this.checkFile = checkFile;
        this.logFile = logFile;
        this.action = action;
        String osName = System.getProperty("os.name").toLowerCase();
        if ( osName.indexOf("win") >= 0 )
            charset = "cp866";
        else
            charset = "koi8-r";
        if ( this.logFile != null )
        {
            // подставляем текущие год и месяц в имя лог-файла
            Calendar calendar = Calendar.getInstance();
            // %YY becomes the year minus 2000 and %MM the month padded to two digits, so month 3
            // gives "03"; the name is fixed once here, and a wrapper kept past a month change
            // still points at the earlier month's file.
            this.logFile = this.logFile.replace("%YY", String.valueOf(calendar.get(Calendar.YEAR)-2000));
            this.logFile = this.logFile.replace("%MM", String.format("%02d", (calendar.get(Calendar.MONTH)+1)));
        }
    }

    /**
     * Every do* method is synchronized on the wrapper, so runs never overlap and logOffset and
     * process always belong to a single run.
     */
    public synchronized void doPayment( int paySumm ) throws BGException
    {
       runProcess( binFile.getAbsolutePath(), "1", String.valueOf(paySumm), "0");
    }

    public synchronized void doZ() throws BGException
    {
       runProcess( binFile.getAbsolutePath(), "7" );
    }

    public synchronized void doX( boolean textOnly ) throws BGException
    {
        runProcess( binFile.getAbsolutePath(), "9", (textOnly?"1":"0") );
    }

    public synchronized void doCancel( int checkNumber, String sumStr ) throws BGException
    {
        runProcess( binFile.getAbsolutePath(), "13", String.valueOf( checkNumber ), sumStr  );

    }

    public synchronized void doRepeat() throws BGException
    {
        runProcess( binFile.getAbsolutePath(), "12" );
    }

    private synchronized void runProcess( String... command )
        throws BGException
    {
        InputStreamReader isr = null;

        try {
        	// переустанавливаем начало лога в позицию, где начали работу.
        	logOffset = countLogLines();
        	
            action.line( "cmd: \""+Utils.toString(command, " ") + "\" (workdir: \""+workDir.getAbsolutePath()+"\")" );

            ProcessBuilder processBuilder = new ProcessBuilder( command );
            processBuilder.directory( workDir );
            // Merging stderr into stdout lets one reader drain both streams.
            processBuilder.redirectErrorStream( true );
            process = processBuilder.start();

            // выхлоп от утилиты - надо вычитывать все, иначе дедлок
            isr = new InputStreamReader( process.getInputStream() );
            StringBuilder currentLine = new StringBuilder();

            // ждем скока утилита робит
            while (true) {
                // Polls once a second; output is drained on every tick so the child does not stall
                // on a full pipe.
                Thread.sleep(1_000);
                
                // а мы тут выхлоп подчитаем
                while( isr.ready() ) {
                    // ready() only reports characters that can be read without blocking, so a
                    // chunk may hold several lines or part of one and is reported as a single
                    // "out:" entry.
                    currentLine.append((char)isr.read());
                }
                if ( currentLine.length() > 0 ) {
                    action.line( "out: "+currentLine.toString() );
                    currentLine.setLength( 0 );
                }
                
                // и - вы отработали свое, можете уходить...
                if ( !process.isAlive() ) {
                    break;
                }
            }

            action.line( "return value: "+process.exitValue() );
        } catch (Exception e) {
            // Any failure, including an interrupted sleep, is rethrown wrapped in BGException.
            throw new BGException( e );
        } finally {
            try
            {
                if ( isr != null ) {
                    isr.close();
                }
            }
            catch( IOException e )
            {
                throw new BGException( e );
            }
        }
    }

    /**
     * Outcome of one operation: parseE2 and parseE3 fill only errcode and errmsg and leave the
     * card fields null, while parseE1 fills every field from the result file.
     */
    public static class E
    {
        public int errcode;
        public String errmsg;

        public String cardnum;
        public String carddate;
        public String authcode;
        public String internalnum;
        public String cardtype;
        public String unc1;
        public String unc2;
        public String unc3;
    }


    public E parseE1() throws BGException
    {
        try
        {
        	try(BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(resultFile)), charset)))
        	{
        	E result = new E();
        	// The first line holds the code and the message separated by commas; an empty file
        	// makes readLine return null and trim throw, which ends as a BGException.
        	String line1 = in.readLine().trim();  // код, сообщение
        	String[] parts1 = line1.split(",", 58);
        	result.errcode = Integer.parseInt(parts1[0]);
        	result.errmsg = parts1[1];
        	
        	// Each later line goes into one field in order; readLine returns null past the end of
        	// the file, so a short file leaves the remaining fields null.
        	result.cardnum = in.readLine();
        	result.carddate = in.readLine();
        	result.authcode = in.readLine();
        	result.internalnum = in.readLine();
        	result.cardtype = in.readLine();
        	result.unc1 = in.readLine();
        	result.unc2 = in.readLine();
        	result.unc3 = in.readLine();
        	
        	return result;
        	}
        	
        } catch (Throwable e)
        {
            throw new BGException( e );
        }
    }


	/**
	 * Matches lines shaped like "NN.NN NN:NN:NN Result = 0": group 1 is the key and group 2 the
	 * value after " = "; the dot between the first digit pairs is unescaped, so any character is
	 * accepted there.
	 */
	private static final Pattern logLinePattern = Pattern.compile( "^\\d\\d.\\d\\d\\s+\\d\\d:\\d\\d:\\d\\d\\s+(\\w+)\\s+=\\s+(.+)$" );

	// сколько строчек в логфайле? если не удалось открыть файл на чтение, возвращаем -1
	private int countLogLines() {
		if( logFile == null ) return -1;
		int result = 0;
		try(BufferedReader in = new BufferedReader( new FileReader( logFile ) ))
		{
			while( in.readLine() != null ) result++;
		} catch(IOException e)
		{
			return -1;
		}
		return result;
	}
	
    public E parseE2() throws BGException
    {
    	// если до запуска утилиты лог-файл прочитать не удалось, читаем его с начала
    	if(logOffset == -1) logOffset = 0;
    	
    	// если лог-файла нет или в нем меньше 2 новых строк, то ошибка
    	int logLines = countLogLines();
    	if(logLines == -1)
		{
			throw new BGException( "Лог-файл ("+logFile+") после окончания работы утилиты отсутствует" );
		}
    	// Example: an offset of 10 with 12 lines now gives exactly two new lines, parsed here; 13
    	// lines go to parseE3, and 11 lines throw.
    	if(logLines - logOffset < 2)
    	{
    		throw new BGException( "Лог-файл ("+logFile+") должен получить минимум 2 новые строки (до: "+logOffset+", после: "+logLines+")" );
    	}
    	
    	// если прочитали >2 строки - спарсим в другом методе
    	if(logLines - logOffset > 2) return parseE3();
    	
        try
        {
        	try(BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream( new File( logFile )), charset) ))
        	{
	        	E result = new E();
	        	for (int i = 0; i < logOffset; i++) in.readLine(); // пропускаем строки, бывшие до запуска
	        	String line1 = in.readLine();
	        	String line2 = in.readLine();
	        	action.line("log: "+line1);
	        	action.line("log: "+line2);
	        	
	        	Matcher m1 = logLinePattern.matcher( line1 );
	        	Matcher m2 = logLinePattern.matcher( line2 );
	        	if( m1.find() && m2.find() )
	        	{
	        		String key1 = m1.group(1);
	        		String key2 = m2.group(1);
	        		// The first new line must carry the Command key and the second the Result key;
	        		// the code is the integer value of Result, and a non-numeric value ends as a
	        		// wrapped BGException.
	        		if("Command".equals( key1 ) && "Result".equals( key2 ))
	        		{
	        			result.errcode = Integer.parseInt( m2.group(2) );
	        			result.errmsg = result.errcode == 0 ? "УСПЕШНО" : "ОШИБКА";
	        		}
	        		else
	        		{
	            		throw new BGException( "Строки лог-файла не содержат Command/Result в нужном месте" );
	            	}
	        	}
	        	else
	        	{
	        		throw new BGException( "Строки лог-файла неверного формата" );
	        	}
	        	
	        	return result;
        	}
        } catch (BGException e)
        {
        	throw e;
        } catch (Throwable e)
        {
            throw new BGException( e );
        }
    }


	/**
	 * Like logLinePattern, but it allows one word and a colon before the key, as in "NN.NN
	 * NN:NN:NN ab: Command = 1".
	 */
	private static final Pattern prefixedLogLinePattern = Pattern.compile( "^\\d\\d.\\d\\d\\s+\\d\\d:\\d\\d:\\d\\d\\s+\\w+:\\s+(\\w+)\\s+=\\s+(.+)$" );

	// разбор лога, строки которого имеют префикс перед Command/Result
    public E parseE3() throws BGException
    {
        try
        {
        	try(BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream( new File( logFile )), charset) ))
        	{
	        	E result = new E();
	        	for (int i = 0; i < logOffset; i++) in.readLine(); // пропускаем строки, бывшие до запуска
	        	
	        	String line;
	        	String key;
	        	String errcode = null;
	        	String errmsg = null;
	        	// Every line after the offset is echoed and non-matching lines are skipped; a
	        	// later Command or Result replaces an earlier one, so the last of each wins.
	        	while( (line=in.readLine()) != null )
	        	{
	        		action.line("log: "+line);
		        	Matcher m = prefixedLogLinePattern.matcher( line );
		        	if( m.find() ) key = m.group(1); else { continue; }
		        	if( "Command".equals( key )) errcode = m.group(2);
		        	if( "Result".equals( key )) errmsg = m.group(2);
	        	}
	        	
	        	if(errcode == null)
	        	{
	        		throw new BGException( "Строки лог-файла не содержат Command" );
	            }
	        	if(errmsg == null)
	        	{
	        		throw new BGException( "Строки лог-файла не содержат Result" );
	            }
	        	
    			// The returned code is parsed from the Result value, while the Command value only
    			// has to be present.
    			result.errcode = Integer.parseInt( errmsg );
    			result.errmsg = result.errcode == 0 ? "УСПЕШНО" : "ОШИБКА";

	        	return result;
        	}
        } catch (BGException e)
        {
        	throw e;
        } catch (Throwable e)
        {
            throw new BGException( e );
        }
    }

    
    /**
     * If a result file is configured, the outcome is read from it; otherwise it is read from the
     * log.
     */
    public E parseE() throws BGException
    {
        return resultFile != null ? parseE1() : parseE2();
    }

    /**
     * Returns the whole checkFile decoded with charset, or null when the file is missing,
     * unreadable or empty, or a read fails; a read error is only printed.
     */
    public String getNeedPrintCheck()
    {
        File check_file = new File( checkFile );
        if ( check_file.exists() && check_file.canRead() )
        {
            try (FileInputStream fis = new FileInputStream( check_file ))
            {
                byte[] buf = Utils.readByBlock( fis );
                if ( buf.length > 0 )
                {
                    return new String( buf, charset );
                }
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * This method is not synchronized, so it can run while runProcess holds the lock; once the
     * process is destroyed, the poll loop sees it is no longer alive and returns.
     */
    public void abort()
    {
        if ( process != null && process.isAlive() )
        {
            process.destroy();
        }
    }

}
