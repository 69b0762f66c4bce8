package dev.tornetec.townyalerts.storage;

/** Health of the active storage back-end. */
public enum StorageState { READY, ERROR, DISABLED }
