/*
 * A single process-wide settings holder: its init picks an app folder, takes an instance slot and
 * names a per-instance JSON config file there. load reads that file into data, or writes the
 * defaults when the file is missing. Each setter changes data and saves the whole object at once.
 * Calls that read data before load see the defaults.
 */
package kr.co.talralix.pdfront

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Locale
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object AppConfig {
    private val appDir: Path
    private var configFile: Path
    private val json: Json
    var data = AppConfigData()
        private set

    init {

        val appData = System.getenv("APPDATA")
        // When APPDATA is unset or blank, as it usually is outside Windows, the settings go in a
        // hidden folder under the user's home.
        appDir = if (!appData.isNullOrBlank()) {
            Path.of(appData).resolve("LJJS").resolve("PDFront")
        } else {
            Path.of(System.getProperty("user.home")).resolve(".ljjs_pdfront")
        }


        val instanceIndex = InstanceSlot.acquireSlot()
        println("Acquired instance slot: $instanceIndex")
        // Slot 0 keeps the plain name, while slot 2 gives ljjs_config2.json, so instances with
        // different slots each write their own file.
        configFile = if (instanceIndex > 0) {
            appDir.resolve("ljjs_config$instanceIndex.json")
        } else {
            appDir.resolve("ljjs_config.json")
        }
        json = Json {
            prettyPrint = true
            // ignoreUnknownKeys lets a file with keys this version does not declare still decode.
            ignoreUnknownKeys = true
        }
    }

    fun configFilePath(): String = configFile.toAbsolutePath().toString()

    fun load() {
        println("Loading config from: $configFile")
        // A missing file is created from the defaults currently held in data.
        if (!Files.exists(configFile)) {
            save()
            return
        }
        data = try {
            val text = Files.readString(configFile)
            json.decodeFromString<AppConfigData>(text)
        } catch (e: Exception) {
            // The unreadable file is kept aside, since the next save overwrites it with the defaults.
            println("Failed to load config, using the defaults: $e")
            runCatching { Files.copy(configFile, configFile.resolveSibling("${configFile.fileName}.bak"), StandardCopyOption.REPLACE_EXISTING) }
            AppConfigData()
        }
    }

    fun save() {
        synchronized(data) {
            // The folder is created on the first save, and each save replaces the file's whole
            // content.
            Files.createDirectories(configFile.parent)
            val saveContent = json.encodeToString(data)
            println("saving content : $saveContent")
            Files.writeString(configFile, saveContent)
        }

    }

    fun setLanguage(language: String) {
        data.language = language
        save()
    }

    fun setLastSerial(serial: String) {
        // device is a val, so the serial is changed by copying both levels and replacing data.
        data = data.copy(device = data.device.copy(lastSerial = serial))
        save()
    }

    fun locale(): Locale {
        // A missing or unknown language code falls back to Korean.
        return when (data.language) {
            "ko" -> Locale.KOREAN
            "en" -> Locale.ENGLISH
            else -> Locale.KOREAN
        }
    }
}
