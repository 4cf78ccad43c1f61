/*
 * Adapts serial cash registers to the ICashCheckDriver interface. init stores port settings, model
 * and access password. Each printer operation builds a fresh AtolPrinter from them, opens the
 * port, runs its commands and closes it in finally, so no connection outlives a call. Operation
 * methods are synchronized, so one Driver instance talks to the device one call at a time.
 * Passwords and amounts arrive as strings and are converted here, with amounts sent as hundredths
 * in a long. touchDriver instead scans every port and baud rate with model UNKNOWN and only logs
 * replies.
 */
package ru.seltevo.frk.driver.zatol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jssc.SerialPort;
import jssc.SerialPortList;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.plugins.cashcheck.common.Check;
import ru.seltevo.frk.driver.ICashCheckDriver;
import ru.seltevo.frk.driver.atol3.PrinterAtolErrorException;
import ru.seltevo.frk.server.DriverException;
import ru.seltevo.frk.server.FrkException;
import ru.seltevo.frk.server.NotImplementedException;
import ru.seltevo.frk.server.PrinterConnectException;
import ru.seltevo.frk.server.PrinterErrorException;
import ru.seltevo.frk.utils.BGByteBuffer;
import ru.seltevo.frk.utils.FrkUtils;
import ru.seltevo.frk.utils.SerialParameters;

public class Driver implements ICashCheckDriver {
    /**
     * Connection settings filled by init and read by every operation; touchDriver builds its own
     * settings object instead.
     */
    private SerialParameters    serialParameters = new SerialParameters();
    private static final Logger log = Logger.getLogger(Driver.class);
    /**
     * Replaced by the configured model in init, which refuses to finish without a valid type.
     */
    private AtolPrinterType     printerType      = AtolPrinterType.UNKNOWN;
    /**
     * Passed to each AtolPrinter next to the per-call operator password; stays 0 unless init is
     * given one.
     */
    private int                 accessPassword   = 0;
    /**
     * When true, the cut marker in printtext is ignored; other cuts are not affected.
     */
    private boolean             cutterDisabled   = false;
    /**
     * When true, a cut is sent after a sale check, a return check and each of the three reports.
     */
    private boolean             cutterForceManual   = false;

    @Override
    public void init(Map<String, String> params) throws Exception {

        // Настройки по умолчанию
        serialParameters.setFlowControlIn( SerialPort.FLOWCONTROL_NONE );
        // Line settings are reset to 8 data bits, 1 stop bit, no parity and no flow control on
        // every init; no key overrides them.
        serialParameters.setFlowControlOut( SerialPort.FLOWCONTROL_NONE );
        serialParameters.setDatabits( SerialPort.DATABITS_8 );
        serialParameters.setStopbits( SerialPort.STOPBITS_1 );
        serialParameters.setParity( SerialPort.PARITY_NONE );

        // Port name and baud rate change only when their key is present; otherwise the earlier
        // values stay.
        if( params.containsKey( "portName" ) )
            serialParameters.setPortName( params.get( "portName" ) );

        if( params.containsKey( "baudRate" ) )
            serialParameters.setBaudRate( params.get( "baudRate" ) );

        // тип должен быть явно указан
        if( params.containsKey( "type" ) ){
            try{
                // valueOf needs the exact constant name, for example "FPrint_02K". Any failure,
                // including a null value, becomes the generic parameter error, and printerType
                // keeps its previous value.
                printerType = AtolPrinterType.valueOf( params.get( "type" ) );
            } catch (Exception e) {
                throw new Exception("parameter 'type' error (" + params.get("type") + ")");
            }
            // The access password and cutter flags are read only here, after the type is accepted.
            // Each cutter key is parsed with the field's current value passed as the second
            // argument.
            if( params.containsKey( "accessPassword" ) )
                accessPassword = FrkUtils.parseInt( params.get( "accessPassword" ) );

            cutterDisabled = FrkUtils.parseBoolean( params.get( "cutterDisabled" ), cutterDisabled );
            cutterForceManual = FrkUtils.parseBoolean( params.get( "cutterForceManual" ), cutterForceManual );
        }else{
            throw new Exception("parameter 'type' must be specified");
        }
    }
    /**
     * Перебирает доступные порты и параметры связи, пытается связаться с ККМ
     * на каждом сочетании и пишет результаты в лог.
     */
    @Override
    public synchronized void touchDriver() throws Exception{
        // Nothing in this method touches serialParameters or printerType, so a scan does not
        // change later operations.
        StringBuilder sb = new StringBuilder();

        // реальные порты
        String[] portNames = SerialPortList.getPortNames();
        sb.append("available serial ports:\n");
        for(String s:portNames)
            sb.append(s).append("\n");
        // With no ports, the loops below run zero times and only this message is logged.
        if(portNames.length<=0)
            sb.append("not available com ports!\n");

        log.debug(sb.toString());

        // Eight baud rates, while every other list holds one value, so each port gets eight
        // attempts. For example, three ports mean 24 open, touch and close cycles.
        int[] sp_bauds = {
                 1200
                ,2400
                ,4800
                ,9600
                ,14400
                ,38400
                ,57600
                ,115200
        };
        int[] sp_fconin = {
                 SerialPort.FLOWCONTROL_NONE
        };
        int[] sp_fconout = {
                 SerialPort.FLOWCONTROL_NONE
        };
        int[] sp_dbits = {
                 SerialPort.DATABITS_8
        };
        int[] sp_sbits = {
                 SerialPort.STOPBITS_1
        };
        int[] sp_pars = {
                 SerialPort.PARITY_NONE
        };

        SerialParameters sp = new SerialParameters();
        // One printer object and one settings object are shared by the whole scan. The settings
        // are changed in place before each open, with model UNKNOWN, password 0 and operator
        // password 0.
        AtolPrinter atolPrinter = new AtolPrinter( sp, AtolPrinterType.UNKNOWN, 0, 0x00, log);

        // Each loop level sets one value on sp before descending, so the innermost body sees one
        // complete combination.
        for(String portName : portNames){
        sp.setPortName( portName );
        for(int speed : sp_bauds){
        sp.setBaudRate( speed );
        for(int fconin : sp_fconin){
        sp.setFlowControlIn( fconin );
        for(int fconout : sp_fconout){
        sp.setFlowControlOut( fconout );
        for(int dbits : sp_dbits){
        sp.setDatabits( dbits );
        for(int sbits : sp_sbits){
        sp.setStopbits( sbits );
        for(int pars : sp_pars){
        sp.setParity( pars );

            sb = new StringBuilder();
            sb
                .append( sp.getPortName() )
                .append(",BR:")    .append( sp.getBaudRateString() )
                .append(",DB:")    .append( sp.getDatabitsString() )
                .append(",SB:")    .append( sp.getStopbitsString() )
                .append(",P:")     .append( sp.getParityString() )
                .append(" -> ");

            String checkResult = null;
            // Throwable is caught so a failing combination, even an Error, is logged and the scan
            // continues. close runs in finally so the port is released before the next open.
            try{
                atolPrinter.open();

                checkResult = atolPrinter.touch();
            }catch (Throwable e){
                checkResult = "device touch error: " + e.toString();
            }finally{
                atolPrinter.close();
            }

            sb.append( checkResult );
            sb.append("\n");
            log.debug(sb.toString());

        } // parity
        } // stopBits
        } // dataBits
        } // flowonout
        } // flowonin
        } // speed
        } // serial port

    }
    /**
     * Остановка драйвера
     */
    @Override
    public void shutdown() {
    }
    /**
     * диагностика состояния драйвера
     */
    @Override
    public String getStatus() {
        // Reads only stored configuration; it does not contact the printer and is not
        // synchronized.
        return "portName="+serialParameters.getPortName()+", baudRate="+serialParameters.getBaudRate()+", printerType="+printerType;
    }
    /**
     * Позвать бузером!:)
     */
    @Override
    public synchronized void buzzer( String password ) throws
            PrinterAtolErrorException,
            PrinterConnectException,
            DriverException
    {
        // Pattern shared by the operations below: parse the operator password, build a fresh
        // AtolPrinter from the current settings, open, run the command, and close in finally even
        // when the command throws.
        final int operatorPassword = FrkUtils.parseInt( password );
        AtolPrinter atolPrinter = new AtolPrinter( serialParameters, printerType, accessPassword, operatorPassword, log);
        try{
            atolPrinter.open();
            atolPrinter.buzzer();
        }finally{
            atolPrinter.close();
        }
    }
    /**
     * Вернуть название принтера
     */
    @Override
    public synchronized String name( String password ) throws
            PrinterConnectException,
            PrinterErrorException,
            DriverException
    {
        final int operatorPassword = FrkUtils.parseInt( password );
        AtolPrinter atolPrinter = new AtolPrinter( serialParameters, printerType, accessPassword, operatorPassword, log);
        try{
            atolPrinter.open();
            // The name is read before the finally block closes the port.
            return atolPrinter.getName();
        }finally{
            atolPrinter.close();
        }
    }
    /**
     * Вернуть текущее состояние принтера (информация выводится в разноформатном состоянии на нескольких строках, вывод может быть произвольным)
     */
    @Override
    public synchronized String status( String password )  throws
            PrinterConnectException,
            PrinterErrorException,
            DriverException
    {
        final int operatorPassword = FrkUtils.parseInt( password );
        AtolPrinter atolPrinter = new AtolPrinter( serialParameters, printerType, accessPassword, operatorPassword, log);
        try{
            atolPrinter.open();
            // The status is read and formatted before the finally block closes the port.
            return formatStatus( atolPrinter.getStatus() );
        }finally{
            atolPrinter.close();
        }
    }

    /**
     * Turns a PrinterStatus into one labelled line per field. Each sensor line shows the reported
     * value and adds a note when the configured model lacks that sensor, so UNKNOWN never gets the
     * note.
     */
    private String formatStatus( PrinterStatus status ){
        StringBuffer sb = new StringBuffer(1024);

        sb  .append("Кассир: ")               .append( status.cashier );
        sb  .append("\nНомер в зале: ")          .append( status.hallNumber );
        sb  .append("\nПоказания внутренних часов ККМ: ")        .append( status.datetime );
        sb  .append("\nККМ фискализирована: ")    .append( status.isFiscal ? "да": "нет" );
        sb  .append("\nСмена открыта: ")          .append( status.isDayOpen ? "да": "нет" );
        // The flag is inverted here: true prints "нет", meaning the drawer is not open.
        sb  .append("\nДенежный ящик открыт: ")   .append( status.isCashBoxNotOpen ? "нет" : "да" );
        sb  .append("\nВесовой датчик ЧЛ: ")      .append( status.isWeightPaperHave ? "есть бумага" : "нет бумаги" );
        if( !printerType.isSensorPaperWeight() ) sb.append(" (модель не содержит датчика)");
        sb  .append("\nСостояние датчика крышки: крышка ")   .append( status.isCoverOpen ? "открыта" : "закрыта" );
        if( !printerType.isSensorCover() ) sb.append(" (модель не содержит датчика)");
        sb  .append("\nНапряжение батарейки: ")   .append( status.isBatteriesLow ? "НИЗКО" : "нормально" );
        if( !printerType.isSensorBatteries() ) sb.append(" (модель не содержит датчика)");
        sb  .append("\nЗаводской номер: ")        .append( status.serial );
        sb  .append("\nМодель: ")                 .append( status.modelName );
        sb  .append("\nСостояние (режим): ")      .append( status.mode.toString() );
        sb  .append("\nНомер чека (номер последнего+1): ").append( status.checkNumber );
        sb  .append("\nНомер смены (последней закрытой): ").append( status.dayNumber );
        // Money fields pass through FrkUtils.formatMDE, while the decimal point position is
        // printed as a raw value.
        sb  .append("\nСумма чека: ")             .append( FrkUtils.formatMDE( status.checkSum ) );
        sb  .append("\nПоложение десятичной точки: ").append( status.decimalDot );
        sb  .append("\nНомер порта ККМ: ")        .append( status.port );
        sb  .append("\nСумма наличных: ")         .append( FrkUtils.formatMDE( status.cashTotal ) );
        sb  .append("\nСумма последнего сменного итога продаж: ").append( FrkUtils.formatMDE( status.lastShiftSalesTotal ) );

        return sb.toString();
    }
    /**
     * встать на продажу + печать чека + закрыть чек
     */
    @Override
    public synchronized String check( String... lines ) throws
            PrinterConnectException,
            PrinterAtolErrorException,
            DriverException
    {
        // lines[0] is the operator password and lines[1] is the amount paid. The rest of the array is
        // parsed into check lines, and their total becomes the check sum.
        final int operatorPassword = FrkUtils.parseInt( lines[0] );
        // The amount paid stays a BigDecimal for the comparison and the change calculation.
        final BigDecimal clientsumma = FrkUtils.processCommandCheckClientsumma( lines[1] );
        // Sums go to the printer as hundredths: amount × 100, then longValue, which drops any
        // remaining fraction. For example, 12.345 becomes 1234.
        final BigDecimal oneHundred = new BigDecimal( 100 );

        log.debug("Driver: check(clientsumma="+clientsumma+"):");

        List<Check.CheckLine> checkLines = new ArrayList<>();
        // Fills checkLines in place and returns the line total and an optional payment type.
        FrkUtils.CommandCheckParameters parameters = FrkUtils.processCommandCheckParameters( lines, checkLines, log );
        final BigDecimal checkSum           = parameters.totalPositionSumma; // сумма чека, посчитанная как сумма позиций строк чека
        final Integer paymentType = parameters.paymentType;

        // A short payment is refused before the port is opened; for example, 400 paid on a 432.10
        // check throws here.
        if( clientsumma.compareTo( checkSum )<0 ){
            throw new PrinterAtolErrorException("Денег внесено ("+clientsumma.toPlainString()+") меньше суммы чека ("+checkSum.toPlainString()+")");
        }

        AtolPrinter atolPrinter = new AtolPrinter( serialParameters, printerType, accessPassword, operatorPassword, log);
        // Keeps the failure so the finally block can annul an open check before any exception
        // leaves the method.
        Exception ee = null;
        try{
            atolPrinter.open();
            atolPrinter.openCheck();

            for( Check.CheckLine line : checkLines ){

                // A line without a sum is printed as plain text. A line with a sum is sold as
                // quantity 1000 in its department.
                if( line.getSumma()==null ){
                    atolPrinter.printLine( line.getText() );
                    continue;
                }else{
                    final long lSumma = line.getSumma().multiply( oneHundred ).longValue();
                    atolPrinter.sale(
                           lSumma
                           ,1000/*N Количество,1000*0.001 = 1 штука*/
                           ,line.getDep()
                           ,line.getText()
                       );
                }

            }
            // The whole amount paid is passed when closing, not the check sum. Payment type 1 is
            // used when the lines gave none.
            atolPrinter.closeCheck( clientsumma.multiply( oneHundred ).longValue(), paymentType!=null ? paymentType : 1 );

            if(cutterForceManual)
                atolPrinter.cut();

        }catch(Exception e){
            ee = e;
        }finally{
            // если чек всё ещё открыт, то он аннулируется
            if( atolPrinter.testOnOpenCheckAndNulled() ){
                if( ee==null )
                    ee = new PrinterAtolErrorException("После успешного закрытия чек остался открыт. Чек был аннулирован.");
                else
                    ee = new PrinterAtolErrorException("Чек был аннулирован ввиду ошибки: "+ee.toString() );
            }
            atolPrinter.close();
            // Connection and printer errors pass through unchanged; any other exception is wrapped
            // in PrinterAtolErrorException with its text.
            if( ee!=null ){
                if( ee instanceof PrinterConnectException )throw (PrinterConnectException)ee;
                if( ee instanceof PrinterAtolErrorException )throw (PrinterAtolErrorException)ee;
                throw new PrinterAtolErrorException( ee.toString() );
            }
        }

        // Change is returned as plain text; for example, 500.00 paid on a 432.10 check gives
        // "67.90".
        return clientsumma.subtract( checkSum ).toPlainString();
    }
    /**
     * Выполнить Х отчет
     */
    @Override
    public synchronized void xreport( String password ) throws
            PrinterConnectException,
            PrinterErrorException,
            DriverException
    {
        final int operatorPassword = FrkUtils.parseInt( password );
        AtolPrinter atolPrinter = new AtolPrinter( serialParameters, printerType, accessPassword, operatorPassword, log);
        try{
            atolPrinter.open();

            // Report kind 1 here and 2 in divreport select the two reports through the same
            // printer call.
            atolPrinter.xreport(1);

            // The cut is sent only when the report returns normally; a failure skips it and goes
            // straight to close.
            if(cutterForceManual)
                atolPrinter.cut();
        }finally{
            atolPrinter.close();
        } // end try
    }
    /**
     * Выполнить отчет по секциям
     */
    @Override
    public synchronized void divreport( String password ) throws
            PrinterConnectException,
            PrinterErrorException,
            DriverException
    {
        final int operatorPassword = FrkUtils.parseInt( password );
        AtolPrinter atolPrinter = new AtolPrinter( serialParameters, printerType, accessPassword, operatorPassword, log);
        try{
            atolPrinter.open();

            atolPrinter.xreport(2);

            if(cutterForceManual)
                atolPrinter.cut();
        }finally{
            atolPrinter.close();
        } // end try
    }
    /**
     * Выполнить Z отчет
     */
    @Override
    public synchronized void zreport( String password ) throws
            PrinterConnectException,
            PrinterErrorException,
            DriverException
    {
        final int operatorPassword = FrkUtils.parseInt( password );
        AtolPrinter atolPrinter = new AtolPrinter( serialParameters, printerType, accessPassword, operatorPassword, log);
        try{
            atolPrinter.open();

            atolPrinter.zreport();

            if(cutterForceManual)
                atolPrinter.cut();
        }finally{
            atolPrinter.close();
        } // end try
    }

    /**
     * Вывод строк. Строка '!CUT%)' отрезает бумагу, если резак не отключен, остальные строки печатаются
     */
    @Override
    public synchronized void printtext( String... args ) throws
            PrinterErrorException,
            PrinterConnectException,
            DriverException
    {
        // args[0] is the operator password and printed lines start at index 1, so a one-element
        // call only opens and closes the port.
        final int operatorPassword = FrkUtils.parseInt( args[0] );
        AtolPrinter atolPrinter = new AtolPrinter( serialParameters, printerType, accessPassword, operatorPassword, log);
        try{
            atolPrinter.open();
            for(int i=1;i<args.length; i++){
                // The marker must match exactly. With the cutter disabled it is skipped.
                if( "!CUT%)".equals(args[i]) ){
                    if( !cutterDisabled )
                        atolPrinter.cut();
                    continue;
                }
                // Every other argument is sent as one printed line, unchanged.
                atolPrinter.printLine( args[i] );
            }
        }finally{
            atolPrinter.close();
        } // end try
    }

    /**
     * Отправить сырую команду. Вернуть её результат, если результат есть, или "?"
     */
    @Override
    public synchronized String purecommand( String password, String command) throws
            PrinterConnectException,
            PrinterErrorException,
            DriverException
    {
        final int operatorPassword = FrkUtils.parseInt( password );
        // Stays "?" when pureCmd returns null; an exception from open or pureCmd propagates
        // instead.
        String preply = "?";
        AtolPrinter atolPrinter = new AtolPrinter( serialParameters, printerType, accessPassword, operatorPassword, log);
        try{
            atolPrinter.open();
            BGByteBuffer reply = atolPrinter.pureCmd( command );
            if( reply!=null ) preply = reply.toString();
        }finally{
            atolPrinter.close();
        }
        return preply;
    }

    /**
     * Повторить текущий чек.
     */
    @Override
    public synchronized void repeatcheck( String password) throws
            NotImplementedException
    {
        // Unsupported here: each call throws NotImplementedException without opening the port.
        throw new NotImplementedException();
    }

    /**
     * Вывод чека на возврат.
     */
    @Override
    public synchronized String checkreturn( String... lines ) throws
            NotImplementedException
    {
        throw new NotImplementedException();
    }

    /**
     * Чек возврата на произвольную сумму.
     */
    @Override
    public synchronized String returnscheck( String password, String checkNumber, String amount, String text ) throws
            PrinterConnectException,
            PrinterAtolErrorException,
            DriverException
    {
        final int operatorPassword = FrkUtils.parseInt( password );

        // Parsed before anything is opened, so a malformed amount fails without contacting the
        // printer.
        final BigDecimal bAmount = new BigDecimal( amount );

        AtolPrinter atolPrinter = new AtolPrinter( serialParameters, printerType, accessPassword, operatorPassword, log);
        // open runs before the try, so a failed open throws directly, with neither the annul step
        // nor close.
        atolPrinter.open();
        try{
            atolPrinter.openCheck();

            // A single refund line for the whole amount in hundredths, with quantity 1000 and the
            // given text; checkNumber is not used.
            atolPrinter.saleBack(
                   bAmount.multiply( new BigDecimal(100) ).longValue()
                   ,1000/*N Количество,1000*0.001 = 1 штука*/
                   ,text
               );

            // Closed with 0 paid and payment type 1.
            atolPrinter.closeCheck( 0, 1 );

            if(cutterForceManual)
                atolPrinter.cut();

        }finally{
            // если чек всё ещё открыт, то он аннулируется
            try{
                // Annuls a check left open but, unlike in check, does not turn that into an error.
                // The nested finally still closes the port if this step throws.
                atolPrinter.testOnOpenCheckAndNulled();
            }finally{
                atolPrinter.close();
            }
        } // end try

        // Echoes the amount string as received, not the parsed value.
        return "(сумма возврата: "+amount+")";
    }

    /**
     * Добавить фискальную строку к чеку.
     */
    @Override
    public synchronized String closecheck_fix( String password, String aCheckText ) throws
            NotImplementedException
    {
        throw new NotImplementedException();
    }

    /**
     * Продолжить печать после ошибки.
     */
    @Override
    public synchronized void continueprint(String password) throws
            NotImplementedException
    {
        throw new NotImplementedException();
    }

    /**
     * Отменить чек
     */
    @Override
    public synchronized void cancelcheck(String password) throws
            FrkException
    {
        // Declared to throw FrkException, but always throws NotImplementedException.
        throw new NotImplementedException();
    }

    /**
     * Открыть смену
     */
    @Override
    public synchronized void openday( String password ) throws FrkException {
        final int operatorPassword = FrkUtils.parseInt( password );
        AtolPrinter atolPrinter = new AtolPrinter( serialParameters, printerType, accessPassword, operatorPassword, log);
        try{
            atolPrinter.open();

            // The fixed text "Открытие смены" is passed to openDay along with the opening request.
            atolPrinter.openDay( "Открытие смены" );
        }finally{
            atolPrinter.close();
        } // end try
    }

}
