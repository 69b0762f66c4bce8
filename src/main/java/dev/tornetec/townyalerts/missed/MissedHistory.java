package dev.tornetec.townyalerts.missed;

import dev.tornetec.townyalerts.storage.StorageEvent;

import java.util.function.Consumer;

public interface MissedHistory {
    /** Claims the event within the given tolerance and passes whether the claim succeeded to the callback. */
    void claim(StorageEvent event, long toleranceMillis, Consumer<Boolean> onClaimed);
}
