// Stand-in for the billing server's logon lock (ContractLogonLockCache): a login is locked for
// logon.lock.period seconds (default 60) after more than logon.lock.count attempts (default 5)
// within that period.
package seltevo.billing.server.contract.logon;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.Setup;

public class ContractLogonLockCache
{
    private final Map<String, Deque<Long>> attempts = new HashMap<>();

    private final long period = Setup.getSetup().getInt( "logon.lock.period", 60 ) * 1000L;
    private final int count = Setup.getSetup().getInt( "logon.lock.count", 5 );

    /**
     * The time the lock ends, or null when the login is not locked.
     */
    public synchronized Date checkLogonLock( String login )
    {
        Deque<Long> times = attempts.get( login );
        if( times == null )
        {
            return null;
        }
        long now = System.currentTimeMillis();
        while( !times.isEmpty() && times.peekFirst() < now - period )
        {
            times.pollFirst();
        }
        return times.size() > count ? new Date( times.peekLast() + period ) : null;
    }

    public synchronized void updateLogonLock( int contractId, String login )
    {
        attempts.computeIfAbsent( login, k -> new ArrayDeque<>() ).addLast( System.currentTimeMillis() );
    }
}
