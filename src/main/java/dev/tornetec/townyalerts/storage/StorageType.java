package dev.tornetec.townyalerts.storage;

/** Storage back-ends; MYSQL and MARIADB are both served by the MariaDB driver. */
public enum StorageType { MEMORY, SQLITE, MYSQL, MARIADB }
