package dev.tornetec.townyalerts.storage;

/** Event history back-end. Calls may block and run on the storage worker only. */
public interface StorageService {
    StorageType type();

    StorageState state();

    /** The storage target, without user or password. */
    String description();

    /** Creates or verifies the schema and deletes rows past their retention. */
    void initialize() throws Exception;

    /**
     * @param event event to keep
     * @return true when newly stored, false when the server id and key were already there
     */
    boolean store(StorageEvent event) throws Exception;

    void testConnection() throws Exception;

    boolean containsEvent(String serverId, String eventKey) throws Exception;

    /** Whether a NEW_DAY row of the server lies within the tolerance of the timestamp (epoch milliseconds). */
    boolean containsNewDayNear(String serverId, long timestamp, long tolerance) throws Exception;
}
