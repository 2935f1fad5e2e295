package la.droid.qr;

/**
 * Adds no behavior of its own; both constructors only forward to the sync service, la.droid.qr.qrsync.QRsyncService.
 */
public class QRsyncService extends la.droid.qr.qrsync.QRsyncService {

    /**
     * No-argument constructor; passes an empty name to the superclass constructor.
     */
    public QRsyncService() {
        super("");
    }

    /**
     * @param name name passed on to the superclass constructor
     */
    public QRsyncService(String name) {
        super(name);
    }
}
