/*
 * Runs a background thread that ticks once a second and, while a listener is set and the count is
 * positive, counts down and calls the listener on that thread when the count reaches zero.
 */
package la.droid.qr.inigma;

    // countdown timer that calls the listener once it reaches zero
    public class CountdownTimer
    {
        public interface TimeoutListener
        {
            abstract void onTimeout();
        }

        TimeoutListener	callback	= null;
        int				countdown	= 0;

        public CountdownTimer()
        {
            // The loop has no exit; an interrupted sleep is printed and the loop goes on.
            Thread			t = new Thread() {
                @Override
                public void run()
                {
                    while( true ) {
                        try { Thread.sleep( 1000 ); }
                        catch( InterruptedException e ) { e.printStackTrace(); }
                        if( callback!=null && countdown>0 )
                            if( --countdown==0 )
                                callback.onTimeout();
                    }
                }
            };
            t.start();
        }

        /**
         * Restarts the count, e.g. 3 fires the listener after about three ticks; 0 or less never
         * fires.
         */
        public void start3( int timeout, TimeoutListener listener )
        {
            countdown	= timeout;
            callback	= listener;
        }
        /**
         * Only drops the listener, so no timeout fires; the remaining count is kept.
         */
        public void stop()
        {
            callback = null;
        }
    }
