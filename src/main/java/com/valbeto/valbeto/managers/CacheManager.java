package com.valbeto.valbeto.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.requests.ApiCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton over the "valbeto_prefs" file. setApplicationContext must run before any preference
 * call, because every read and write goes through the stored context.
 */
public class CacheManager {

    /**
     * Singleton.
     */
    private static CacheManager instance = null;
    public Context context;
    private String appVersion;
    /**
     * Both timestamps live only in memory, so they reset to 0 when the process restarts.
     * lastSyncTime 0 means no successful or rate-limited sync in this process.
     */
    private long lastSyncTime = 0;
    private long retryAfterTime = 0;

    /**
     * Met à jour le timestamp de la dernière synchronisation
     */
    private void updateLastSyncTime() {
        lastSyncTime = System.currentTimeMillis();
        android.util.Log.d("CacheManager", "Timestamp de dernière synchronisation mis à jour");
    }

    /**
     * Vérifie si une synchronisation est nécessaire
     */
    private void syncIfNeeded() {
        // The retry window is checked first, so after an error it blocks even the very first sync.
        long currentTime = System.currentTimeMillis();

        if (retryAfterTime > currentTime) {
            android.util.Log.d("CacheManager", "Synchronisation ignorée en raison d'une erreur précédente. Attente: " +
                    ((retryAfterTime - currentTime) / 1000) + " secondes");
            return;
        }

        // Si lastSyncTime est à 0, on tente une synchronisation
        if (lastSyncTime == 0) {
            android.util.Log.d("CacheManager", "Tentative de synchronisation automatique des préférences");
            syncPreferences();
            return;
        }

        // Vérifier si plus de 12 heures se sont écoulées
        if ((currentTime - lastSyncTime) > 43200000) { // 12 heures = 43200000 ms
            android.util.Log.d("CacheManager", "Tentative de synchronisation automatique des préférences");
            syncPreferences();
        } else {
            android.util.Log.d("CacheManager", "Synchronisation ignorée car la dernière date de moins de 12 heures");
        }
    }

    /**
     * Lazy creation; synchronized so concurrent first calls share one instance.
     */
    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * Normalise une clé en format court sans préfixe d'application
     */
    private String normalizeKey(String key) {
        // 1. Gérer spécifiquement lastEmailLoggedIn
        if (key.contains("lastEmailLoggedIn")) {
            return "lastEmailLoggedIn";
        }

        // 2. Gérer les autres clés spécifiques connues
        if (key.contains("didSeeShow.")) {
            // The split keeps what follows the last occurrence of the marker. For example,
            // "a.didSeeShow.7" gives parts ["a.", "7"], so the result is "didSeeShow.7".
            String[] parts = key.split("didSeeShow\\.");
            if (parts.length > 1) {
                return String.format("didSeeShow.%s", parts[parts.length - 1]);
            }
        }

        // Nouvelles clés liées aux shows
        if (key.contains("didTreatShow.")) {
            String[] parts = key.split("didTreatShow\\.");
            if (parts.length > 1) {
                return String.format("didTreatShow.%s", parts[parts.length - 1]);
            }
        }

        if (key.contains("hasChanges.")) {
            String[] parts = key.split("hasChanges\\.");
            if (parts.length > 1) {
                return String.format("hasChanges.%s", parts[parts.length - 1]);
            }
        }

        if (key.contains("sentToServer.")) {
            String[] parts = key.split("sentToServer\\.");
            if (parts.length > 1) {
                return String.format("sentToServer.%s", parts[parts.length - 1]);
            }
        }

        if (key.contains("showTreated")) {
            return "showTreated";
        }

        if (key.contains("profile")) {
            return "profile";
        }

        if (key.contains("isFirst")) {
            return "isFirst";
        }

        if (key.contains("isLast")) {
            return "isLast";
        }

        if (key.contains("position")) {
            return "position";
        }

        if (key.contains("isCommunity")) {
            return "isCommunity";
        }

        if (key.contains("group")) {
            return "group";
        }

        if (key.contains("showIntro")) {
            return "showIntro";
        }

        if (key.contains("showNQ")) {
            return "showNQ";
        }

        // 3. Extraire le dernier segment après le dernier point si on n'a pas trouvé de motifs spécifiques
        int lastDot = key.lastIndexOf(".");
        // This excludes a leading or trailing dot. "a.b.c" gives "c", while ".x" and "x." are
        // returned unchanged.
        if (lastDot > 0 && lastDot < key.length() - 1) {
            return key.substring(lastDot + 1);
        }

        // 4. Retourner la clé originale si on ne peut pas la normaliser
        return key;
    }

    /**
     * Cherche les anciens fichiers de préférences dans le dossier shared_prefs
     */
    private android.content.SharedPreferences findLegacyPreferences() {
        File sharedPrefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        if (!sharedPrefsDir.exists() || !sharedPrefsDir.isDirectory()) {
            return null;
        }

        // Only files whose names end with "ESB_SP.xml" count as legacy.
        File[] files = sharedPrefsDir.listFiles(file -> isLegacyPrefsFile(file));
        if (files == null || files.length == 0) {
            return null;
        }

        // Trouver le fichier le plus récemment modifié
        File mostRecentFile = null;
        // A file whose lastModified is 0 is never chosen; if all are 0, the method returns null.
        long mostRecentTime = 0;

        for (File file : files) {
            if (file.lastModified() > mostRecentTime) {
                mostRecentTime = file.lastModified();
                mostRecentFile = file;
            }
        }

        if (mostRecentFile == null) {
            return null;
        }

        // getSharedPreferences expects the file name without its ".xml" extension.
        String fileName = mostRecentFile.getName().replace(".xml", "");
        android.util.Log.d("CacheManager", "Ancien fichier de préférences trouvé: " + fileName);

        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    private static boolean isLegacyPrefsFile(File file) {
        return file.isFile()
                && file.getName().endsWith("ESB_SP.xml");
    }

    /**
     * Migre les préférences d'un ancien fichier vers le nouveau
     * @return true si au moins une préférence a été migrée
     */
    private boolean migratePreferences(android.content.SharedPreferences legacyPrefs, android.content.SharedPreferences.Editor editor) {
        Map<String, ?> allPrefs = legacyPrefs.getAll();
        if (allPrefs.isEmpty()) {
            android.util.Log.d("CacheManager", "Aucune préférence à migrer dans ce fichier.");
            return false;
        }

        boolean hasChanges = false;

        for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // Ignorer le flag de migration
            if (key.equals("preference_migration_completed_v1")) {
                continue;
            }

            // Traitement pour presque toutes les clés, y compris les didTreatShow
            String newKey = normalizeKey(key);
            if (newKey == null) {
                continue;
            }

            // Vérifier si cette clé existe déjà dans les nouvelles préférences
            boolean keyExists = getSharedPreferences().contains(newKey);
            // An existing value in the new file always takes precedence over the legacy value.
            if (keyExists) {
                android.util.Log.d("CacheManager", "Clé déjà migrée, ignorée: " + newKey);
                continue;
            }

            if (value instanceof String) {
                editor.putString(newKey, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(newKey, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(newKey, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(newKey, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(newKey, (Float) value);
            }

            hasChanges = true;
            android.util.Log.d("CacheManager", "Migré: " + key + " -> " + newKey);
        }

        return hasChanges;
    }    private void runMigration() {
        android.content.SharedPreferences newPrefs = getSharedPreferences();

        // Vérifier si la migration a déjà été effectuée
        if (newPrefs.getBoolean("preference_migration_completed_v1", false)) {
            android.util.Log.d("CacheManager", "Migration déjà effectuée, ignorée.");
            return;
        }

        android.util.Log.d("CacheManager", "Début de la migration des préférences...");

        try {
            // Récupération des anciennes préférences
            android.content.SharedPreferences oldPrefs = findLegacyPreferences();

            if (oldPrefs == null) {
                // Si on ne trouve pas l'ancien fichier, on considère que c'est une nouvelle installation
                android.util.Log.d("CacheManager", "Aucun ancien fichier ESB_SP trouvé. Il s'agit probablement d'une nouvelle installation.");
                // Marking done here keeps the legacy directory from being scanned on every start.
                newPrefs.edit().putBoolean("preference_migration_completed_v1", true).apply();
                return;
            }

            // L'ancien fichier existe, procéder à la migration
            android.content.SharedPreferences.Editor editor = newPrefs.edit();
            boolean hasMigratedAny = migratePreferences(oldPrefs, editor);

            // Marquer la migration comme terminée, quoi qu'il arrive
            editor.putBoolean("preference_migration_completed_v1", true);
            editor.apply();

            if (hasMigratedAny) {
                android.util.Log.d("CacheManager", "Migration des préférences terminée avec succès.");
                // lastSyncTime is 0 at this point unless a sync already ran, so migrated data is
                // sent right away unless a retry window is active.
                syncIfNeeded();
            } else {
                android.util.Log.d("CacheManager", "Aucune donnée n'a été migrée, bien que l'ancien fichier ait été trouvé.");
            }
        } catch (Exception e) {
            android.util.Log.e("CacheManager", "Erreur lors de la migration des préférences", e);
            // Ne pas marquer la migration comme terminée en cas d'erreur pour permettre une nouvelle tentative
        }
    }

    public void setIntroShown() {
        getSharedPreferences().edit().putBoolean("showIntro", true).apply();
        syncIfNeeded();
    }

      public void setNQShown() {
        getSharedPreferences().edit().putBoolean("showNQ", true).apply();
        syncIfNeeded();
    }

    public boolean isSentToServer(Show show) {
        return getSharedPreferences().getBoolean(String.format("sentToServer.%s",show.getIdShow()), false);
    }

    public void setShowTreated(String showId, boolean treated) {
        getSharedPreferences().edit().putBoolean(String.format("didTreatShow.%s",showId), treated).apply();
        syncIfNeeded();
    }

    /**
     * This also removes "preference_migration_completed_v1", so the next migration pass reads any
     * legacy file again.
     */
    public void clearPreferences() {
        getSharedPreferences().edit().clear().apply();
    }

    /**
     * Récupère une préférence de type Boolean
     * @param key La clé de la préférence (sans préfixe)
     * @return La valeur ou false par défaut
     */
    public boolean getBooleanPref(String key) {
        return getSharedPreferences().getBoolean(key, false);
    }

    public boolean getIntro() {
        return getSharedPreferences().getBoolean("showIntro", false);
    }

    /**
     * "Never" refers only to the current process, because lastSyncTime is not persisted.
     */
    public String getLastSyncDateFormatted() {
        if (lastSyncTime == 0) {
            return "Never";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy 'at' HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(lastSyncTime));
    }

    public boolean getNQ() {
        return getSharedPreferences().getBoolean("showNQ", false);
    }

        /**
         * All current preferences, including the migration flag, live in this single file.
         */
        protected SharedPreferences getSharedPreferences() {
        String fileName = "valbeto_prefs";
        return this.context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public boolean isShowTreated(String showId) {
        return getSharedPreferences().getBoolean(String.format("didTreatShow.%s",showId), false);
    }

    /**
     * Exporte les informations de SharedPreferences vers un JSON array.
     */
    public String exportTreatedShowsJson() {
        android.content.SharedPreferences prefs = getSharedPreferences();
        Map<String, ?> allPrefs = prefs.getAll();

        // Créer un JSONArray que l'on convertira directement en String
        JSONArray treatedShowsArray = new JSONArray();

        try {
            // Parcourir toutes les préférences et ajouter uniquement les didTreatShow
            for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                // Ne prendre que les clés didTreatShow.xxx et avec valeur true
                if (key.startsWith("didTreatShow.") && value instanceof Boolean && (Boolean) value) {
                    treatedShowsArray.put(key.substring("didTreatShow.".length()));
                }
            }

        } catch (Exception e) {
            android.util.Log.e("CacheManager", "Erreur lors de la conversion de SharedPreferences en JSON", e);
        }

        // Renvoyer directement la représentation String du tableau (pas une string du JSONObject)
        return treatedShowsArray.toString();
    }

    /**
     * Récupère une préférence booléenne activée sans jamais retourner null
     * @param key La clé de la préférence (sans préfixe)
     * @return true si la préférence existe et est à true, false sinon (jamais null)
     */
    public boolean isPrefEnabled(String key) {
        return getSharedPreferences().getBoolean( key, false);
    }
    
    /**
     * Récupère une préférence de type String
     * @param key La clé de la préférence (sans préfixe)
     * @return La valeur de la préférence ou null si non-existante
     */
    public String getStringPref(String key) {
        return getSharedPreferences().getString(key, null);
    }

    /**
     * Returns 0 when the key is absent; getIntPref returns -100 instead, so a stored 0 can be told
     * apart from a missing key.
     */
    public Integer getIntegerPref(String key) {
        return getSharedPreferences().getInt(key,0);
    }

    public int getIntPref(String key) {
        return getSharedPreferences().getInt(key, -100);
    }

    public boolean hasChanges(Show show) {
        return getSharedPreferences().getBoolean(String.format("hasChanges.%s",show.getIdShow()), false);
    }

    /**
     * Returns false when the input is null or unrecognized, when parsing fails, or when any local
     * didTreatShow key already exists. Otherwise it writes synchronously and returns the commit
     * result.
     */
    public boolean importFromJson(String jsonString) {
        try {
            android.util.Log.d("CacheManager", ">>>>> PREF : importFromJson : " + jsonString);

            if (jsonString == null) {
                return false;
            }

            //si on a des didTreatShow en local on ne maj pas depuis le web
            Map<String, ?> prefsMap = getSharedPreferences().getAll();
            boolean dejaUnShowVu = false;
            for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                String cle = entry.getKey();
                // The check has no dot and ignores the value, so even a stored false for any show
                // blocks the whole import.
                if (cle.startsWith("didTreatShow")) {
                    dejaUnShowVu = true;
                    break;
                }
            }

            if (dejaUnShowVu) {
                android.util.Log.d("CacheManager", "IGNORE IMPORT : because already didTreatShow save local");
                return false;
            }

            SharedPreferences.Editor editor = getSharedPreferences().edit();

            // Vérifier si c'est un objet JSON ou un tableau
            if (jsonString.trim().startsWith("{")) {
                // Format existant - objet JSON
                JSONObject idShowsTreat = new JSONObject(jsonString);

                // Importer chaque clé/valeur dans SharedPreferences
                Iterator<String> keys = idShowsTreat.keys();
                // Object format: keys are stored exactly as received, without normalizeKey. Values
                // of other types, such as nested objects or arrays, are dropped.
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = idShowsTreat.get(key);

                    if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        editor.putLong(key, (Long) value);
                    } else if (value instanceof Float) {
                        editor.putFloat(key, (Float) value);
                    } else if (value instanceof String) {
                        editor.putString(key, (String) value);
                    }
                }
            } else if (jsonString.trim().startsWith("[")) {
                // Nouveau format - tableau JSON
                JSONArray treatedShows = new JSONArray(jsonString);

                for (int i = 0; i < treatedShows.length(); i++) {
                    // Each element is read as a string, so [12, "34"] yields didTreatShow.12 and
                    // didTreatShow.34, both set to true.
                    String idShow = treatedShows.getString(i);
                    String key = "didTreatShow." + idShow;
                    editor.putBoolean(key, true);
                    android.util.Log.d("CacheManager", "Importé: " + key + " = true");
                }

                android.util.Log.d("CacheManager", "JSONArray importé avec " + treatedShows.length() + " éléments didTreatShow");
            } else {
                android.util.Log.e("CacheManager", "Format JSON non reconnu (ni objet ni array)");
                return false;
            }

            return editor.commit();
        } catch (JSONException e) {
            android.util.Log.e("CacheManager", "Erreur lors de l'importation du JSON vers SharedPreferences", e);
            return false;
        }
    }

    /**
     * Migration is attempted on every call but returns early once the flag is set. appVersion
     * stays null if the package lookup fails.
     */
    public void setApplicationContext(Context context) {
        this.context = context;
        try {
            appVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            android.util.Log.e("CacheManager", e.getMessage(), e);
        }

        // Exécuter la migration si nécessaire
        runMigration();
    }

    public void setHasShowedTutoForClassName(String className) {
        // The class name itself is the preference key.
        setBooleanPref(className,true);
    }

    public void setIntPref(String key, Integer valueToPersist) {
        getSharedPreferences().edit().putInt( key, valueToPersist).apply();
        syncIfNeeded();
    }

    public void setStringPref(String key, String value) {
        getSharedPreferences().edit().putString(key, value).apply();
        syncIfNeeded();
    }

    public void setBooleanPref(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(key, value).apply();
        syncIfNeeded();
    }

    /**
     * Supprime une préférence (settings)
     * @param key La clé de la préférence (sans préfixe)
     */
    public void removePref(String key) {
        getSharedPreferences().edit().remove(key).apply();
        syncIfNeeded();
    }

    /**
     * Synchronise les préférences (settings) avec le serveur
     * Ne synchronise que les préférences de type "didTreatShow"
     * En cas d'erreur, la prochaine synchronisation ne sera pas déclenchée avant 15 minutes.
     */
    public void syncPreferences() {
        syncPreferencesWithCallback(null);
    }

    /**
     * Synchronise les préférences (settings) avec le serveur
     * Ne synchronise que les préférences de type "didTreatShow"
     * En cas d'erreur, la prochaine synchronisation ne sera pas déclenchée avant 15 minutes.
     * Utilise un callback si l'activité est fournie
     */
    public void syncPreferencesWithCallback(final BaseActivity activity) {
        long currentTime = System.currentTimeMillis();
        if (retryAfterTime > currentTime) {
            // Integer division truncates; 1,999 ms remaining shows as 1 second.
            long timeRemaining = (retryAfterTime - currentTime) / 1000;
            String errorMessage = "Attente nécessaire: " + timeRemaining + " secondes avant de réessayer";

            if (activity != null) {
                // Utiliser le callback
                activity.showMessage(errorMessage);
            } else {
                // Log comme avant
                android.util.Log.d("CacheManager", errorMessage);
            }
            return;
        }

        // Convertir les préférences didTreatShow en JSON
        String userPrefsUpdate = exportTreatedShowsJson();

        if (userPrefsUpdate == null || userPrefsUpdate.isEmpty() || userPrefsUpdate.equals("[]")) {
            if (activity != null) {
                activity.showMessage("Aucune donnée à sauvegarder");
            } else {
                android.util.Log.w("CacheManager", "Aucune donnée à sauvegarder");
            }
            return;
        }

        // Afficher un indicateur de chargement si l'activité est fournie
        if (activity != null) {
            activity.showLoading();
        }

        // creer callback
        ApiCallback<GenericResponse> cb = new ApiCallback<GenericResponse>(activity) {
            @Override
            public void onErrorFunctional(VolleyError error) {
                // Vérifier si l'erreur est due à une limitation de fréquence (code 429)
                if (error.networkResponse != null && error.networkResponse.statusCode == 429) {
                    // En cas de limitation de fréquence, mettre à jour le timestamp et retenter après le délai
                    updateLastSyncTime();
                    // 15 * 60 * 1000 = 900,000 ms.
                    retryAfterTime = System.currentTimeMillis() + 15 * 60 * 1000; // 15 minutes en millisecondes
                } else {
                    // Pour d'autres types d'erreurs, définir un délai d'attente de 15 minutes
                    retryAfterTime = System.currentTimeMillis() + 15 * 60 * 1000; // 15 minutes en millisecondes
                }

                if (activity != null) {
                    // Masquer l'indicateur de chargement
                    activity.hideLoading();

                    // Afficher un message d'erreur approprié
                    String errorMessage = error.networkResponse != null && error.networkResponse.statusCode == 429
                            ? "Veuillez attendre quelques minutes avant de réessayer"
                            : "Erreur réseau";

                    activity.showMessage(errorMessage);
                } else {
                    // Version log si pas d'activité
                    String errorMessage = error.networkResponse != null && error.networkResponse.statusCode == 429
                            ? "Synchronisation trop fréquente, veuillez réessayer plus tard"
                            : "Erreur réseau lors de la synchronisation";
                    android.util.Log.e("CacheManager", errorMessage);
                    android.util.Log.d("CacheManager", "Nouvelle tentative après: " +
                            new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(retryAfterTime)));
                }
            }

            @Override
            public void onResponseHTTP(GenericResponse httpResponse) {
                if (activity != null) {
                    activity.hideLoading();

                    // A null or non-OK response counts as a failure. It opens the 15-minute window
                    // and leaves lastSyncTime unchanged.
                    if (httpResponse != null && httpResponse.isOK()) {
                        activity.showMessage("Données synchronisées avec succès");
                        updateLastSyncTime();
                    } else {
                        activity.showMessage("Erreur lors de la synchronisation");

                        // En cas d'erreur de réponse, définir un délai d'attente de 15 minutes
                        retryAfterTime = System.currentTimeMillis() + 15 * 60 * 1000; // 15 minutes en millisecondes
                        android.util.Log.d("CacheManager", "Erreur de réponse. Nouvelle tentative après: " +
                                new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(retryAfterTime)));
                    }
                } else {
                    // Version log si pas d'activité
                    if (httpResponse != null && httpResponse.isOK()) {
                        android.util.Log.d("CacheManager", "Données synchronisées avec succès");
                        updateLastSyncTime();
                    } else {
                        android.util.Log.e("CacheManager", "Erreur lors de la synchronisation");

                        // En cas d'erreur de réponse, définir un délai d'attente de 15 minutes
                        retryAfterTime = System.currentTimeMillis() + 15 * 60 * 1000; // 15 minutes en millisecondes
                        android.util.Log.d("CacheManager", "Erreur de réponse. Nouvelle tentative après: " +
                                new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(retryAfterTime)));
                    }
                }
            }
        };

        // envoyer sur le serveur
        ApiManager.getInstance().saveUserData(userPrefsUpdate, cb);
    }
}
