package dev.tornetec.townyalerts.console;

/** Renders the banner that the plug-in logs at start. */
public final class StartupBanner {
    private StartupBanner() {}

    /**
     * @param version plug-in version
     * @param requestedLanguage language id set in config.yml
     * @param resolvedLanguage language pack in use
     * @param storageType storage back-end name
     * @return the banner lines joined by "\n"
     */
    public static String render(String version, String requestedLanguage, String resolvedLanguage, String storageType) {
        return String.join("\n",
                "+----------------------------------------+",
                "| TownyAlerts " + version + " - Towny to Discord",
                "| Language: " + resolvedLanguage + " (requested: " + requestedLanguage + ")",
                "| Storage: " + storageType,
                "+----------------------------------------+");
    }
}
