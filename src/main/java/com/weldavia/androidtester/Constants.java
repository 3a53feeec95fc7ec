/*
 * Shared compile-time constants for the app: test names, suite messages, JSON keys, QR field
 * names, request codes, a server port and command strings. Nested groups hold GPS, IR, camera,
 * defect, battery, storage and SD-card keys. There is no state or logic here. Because these are
 * static final compile-time constants, their values are inlined into each class that uses them.
 */
package com.weldavia.androidtester;

/**
 * This stops the access-level inspection from flagging the many public members that could have
 * narrower visibility.
 */
@SuppressWarnings("WeakerAccess")
public class Constants {
    // Test suite messages
    public static final String TRANSFER_TEST_NAME = "transfer_test";
    /**
     * These suite message strings are separate from the command strings further down. For example,
     * START_TEST_MESSAGE is "start_new_test" while START_TEST_COMMAND is "start_test_case", so the
     * two cannot be swapped in a string comparison.
     */
    public static final String DISPLAY_END_SUITE_VIEW = "end_suite_screen";
    public static final String START_TEST_MESSAGE = "start_new_test";
    public static final String CONTINUE_TEST_COMMAND = "continue_test";

    // Camera info
    public static final String BACK_CAMERA_TEST_NAME = "back_camera";
    public static final String FRONT_CAMERA_TEST_NAME = "front_camera";
    public static final String GRID_TEST_NAME = "grid";
    public static final String CAPACITIVE_BUTTON_TEST_NAME = "capacitive_button";
    public static final String BUTTON_TEST_NAME = "button";
    /**
     * The trailing underscore is part of the value.
     */
    public static final String CAMERA_RESULT_IMAGE_NAME = "camera_result_image_";

    // Sensor test names
    public static final String LIGHT_SENSOR_TEST_NAME = "light";
    public static final String PROXIMITY_SENSOR_TEST_NAME = "proximity";
    /**
     * Test name values do not always follow the constant names: this one is "motion_sensors",
     * FINGER_TEST_NAME is "bullseye", TORCH_TEST_NAME is "flash" and BATTERY_HEALTH_TEST_NAME is
     * "battery". Match incoming strings against the values, not the names.
     */
    public static final String ACCELEROMETER_TEST_NAME = "motion_sensors";
    public static final String PRESSURE_SENSOR_TEST_NAME = "pressure";
    public static final String FORCE_TEST_NAME = "force";
    public static final String HEART_RATE_TEST_NAME = "heartrate";
    public static final String GPS_TEST_NAME = "gps";
    public static final String NFC_TEST_NAME = "nfc";
    /**
     * All test name values in this class are distinct lowercase strings, so a lookup by value
     * finds at most one test.
     */
    public static final String FINGERPRINT_TEST_NAME = "fingerprint";

    public static final String FINGER_TEST_NAME = "bullseye";
    public static final String MIC_TEST_NAME = "mic";
    public static final String BLUETOOTH_TEST_NAME = "bluetooth";
    public static final String WIFI_TEST_NAME = "wifi";
    public static final String MOBILE_NETWORK_TEST_NAME = "mobile_network";
    public static final String SPEAKER_TEST_NAME = "speaker";
    /**
     * "debug_speaker" is its own name and is not matched by a comparison against
     * SPEAKER_TEST_NAME.
     */
    public static final String DEBUG_SPEAKER_TEST_NAME = "debug_speaker";
    public static final String VIBRATION_TEST_NAME = "vibration";
    public static final String HEADSET_TEST_NAME = "headset";
    public static final String ROOT_TEST_NAME = "root_check";
    public static final String DISPLAY_TEST_NAME = "display";
    public static final String BACKLIGHT_TEST_NAME = "backlight";
    public static final String TOUCH_TEST_NAME = "touch";
    public static final String IR_EMITTER_TEST_NAME = "ir";
    public static final String DEBUG_TEST_NAME = "debug";
    public static final String BASEBAND_TEST_NAME = "baseband";
    public static final String CONNECTOR_TEST_NAME = "connector";
    public static final String BATTERY_HEALTH_TEST_NAME = "battery";
    public static final String LED_TEST_NAME = "led";
    /**
     * "os_version" is also the value of JSON_DUT_OS_VERSION. Keep the two in their own contexts,
     * because equal text cannot show which one was meant.
     */
    public static final String OS_VERSION_TEST_NAME = "os_version";
    public static final String TORCH_TEST_NAME = "flash";
    public static final String SIM_TEST_NAME = "sim";
    public static final String SD_CARD_TEST_NAME = "sd_card";

    // Activity names
    public static final String USB_ACTIVITY_NAME = "usb_data";
    public static final String QR_ACTIVITY_NAME = "qr";

    // QR code fields
    public static final String QR_ADDRESS = "addr";
    public static final String QR_BRAND = "brand";
    public static final String QR_D = "_d";
    public static final String QR_DEVICE_NAME = "name";
    public static final String QR_H = "_h";
    public static final String QR_HW_SKU = "hw_sku";
    public static final String QR_KIND = "kind";
    public static final String QR_MODEL = "model";
    public static final String QR_O = "_o";
    public static final String QR_RESOLUTION = "resolution";
    public static final String QR_T = "_t";
    public static final String QR_V = "_v";
    public static final String QR_W = "_w";

    // Request codes
    public static final int CAMERA_PERMISSION = 102;
    public static final int CAMERA_RESULT_REQUEST = 103;
    public static final int RESULT_GET_DATA = 104;
    public static final int RESULT_SELECT_RESOURCE = 105;
    public static final int AUDIO_PERMISSION = 106;
    public static final int WAKE_LOCK_PERMISSION = 107;
    public static final int REQUEST_ENABLE_BT = 108;
    public static final int COARSE_LOCATION_PERMISSION = 109;
    public static final int FINE_LOCATION_PERMISSION = 110;
    public static final int WRITE_STORAGE_PERMISSION = 111;
    public static final int READ_STORAGE_PERMISSION = 112;
    public static final int MODIFY_AUDIO_SETTINGS_PERMISSION = 113;
    public static final int TRANSMIT_IR_PERMISSION = 114;
    public static final int FINGERPRINT_PERMISSION = 115;
    public static final int READ_PHONE_STATE_PERMISSION = 116;
    public static final int NFC_PERMISSION = 117;
    public static final int BODY_SENSOR_PERMISSION = 118;
    public static final int REQUEST_ENABLE_NFC = 119;
    public static final int TEST_CASE_RESULT_CODE = 120;
    public static final int START_TEST_RESULT_CODE = 121;
    public static final int STOP_TEST_RESULT_CODE = 122;
    public static final int RESULT_ERROR = 123;
    public static final int NETWORK_ERROR_RESULT_CODE = 123;
    public static final int REQUEST_ENABLE_GPS = 124;

    // Connection related
    public static final int SERVER_PORT = 8930;
    /**
     * Command strings are lowercase with underscores. Each must be compared with equals against
     * the exact value, for example "auth" for authentication.
     */
    public static final String TERMINATE_COMMAND = "terminate_connection";
    public static final String START_TEST_COMMAND = "start_test_case";
    public static final String STOP_TEST_COMMAND = "stop_test_case";
    public static final String SELECT_RESOURCE_COMMAND = "select_resource";
    public static final String GET_DATA_COMMAND = "get_data";
    public static final String AUTHENTICATE_COMMAND = "auth";
    public static final String GET_CONFIG_COMMAND = "get_config";
    public static final String GET_INFO_COMMAND = "get_info";
    /**
     * The command "get_display_state" differs from the response key JSON_DISPLAY_STATE_FIELD,
     * which is "display_state".
     */
    public static final String GET_DISPLAY_STATE = "get_display_state";
    public static final String GET_FOCUS_CHANGE_SUMMARY = "get_focus_change_summary";

    //SD Card test related:
    public static final String JSON_SD_CARD_READ_WRITE_COMMAND = "read_write_sd_card";
    public static final String JSON_SD_CARD_READ_WRITE_ERROR_STATE_FIELD = "read_write_error_state";
    /**
     * This is a file name with an extension, not a JSON key.
     */
    public static final String JSON_SD_CARD_READ_WRITE_TEST_FILE_NAME = "opto_sd_test.txt";
    public static final String JSON_SD_CARD_READ_WRITE_ONGOING = "ongoing";
    public static final String JSON_SD_CARD_READ_WRITE_ENDED = "ended";
    /**
     * This is "fail", while SDCardReadWriteStatus.RESULT_FAIL is "failed", even though both pass
     * values are "pass". Compare against the constant from the same group as the value being
     * checked.
     */
    public static final String JSON_SD_CARD_READ_WRITE_FAIL_STATE = "fail";
    public static final String JSON_SD_CARD_READ_WRITE_PASS_STATE = "pass";
    public static final String JSON_SD_CARD_READ_WRITE_FILE_SIZE_FIELD = "file_size";
    public static final String JSON_SD_CARD_READ_WRITE_ERROR_REASON_FIELD = "reason";
    public static final String JSON_SD_CARD_TEST_DATA_DELETE_STATE_FIELD = "delete_test_data_state";
    /**
     * The value is "not_started" even though the name ends in NO_STARTED.
     */
    public static final String JSON_SD_CARD_READ_WRITE_NO_STARTED = "not_started";
    public static final String JSON_SD_CARD_READ_WRITE_STATE_FIELD = "read_write_state";


    //Lock / PIN screen related
    public static final String JSON_PIN_SCREEN_ON = "pin_screen_on";
    public static final String JSON_PIN_SCREEN_OFF = "pin_screen_off";
    public static final String JSON_PREVENT_SYSTEM_DIALOGS_ON = "prevent_dialogs_on";
    public static final String JSON_PREVENT_SYSTEM_DIALOGS_OFF = "prevent_dialogs_off";
    public static final String JSON_LOCK_SCREEN = "lock_screen";

    //JSON values
    public static final String JSON_COMMAND_FIELD = "command";
    public static final String JSON_ID_FIELD = "id";
    public static final String JSON_VERSION_FIELD = "version";
    public static final String JSON_PARAMETERS_FIELD = "parameters";
    public static final String JSON_DEVICE_FIELD = "device";
    public static final String JSON_DUT_MANUFACTURER_FIELD = "dut_manufacturer";
    public static final String JSON_DUT_MODEL_FIELD = "dut_model";
    public static final String JSON_DUT_HW_SKU = "hw_sku";
    public static final String JSON_DUT_OS_VERSION = "os_version";
    public static final String JSON_VOLUME_FIELD = "volume";
    public static final String JSON_CHALLENGE_FIELD = "challenge";
    public static final String JSON_MODE_FIELD = "mode";
    public static final String JSON_AUTOMATIC_MODE_FIELD = "auto";
    public static final String JSON_PAYLOAD_FIELD = "payload";
    public static final String JSON_DATA_FIELD = "data";
    public static final String JSON_ASYNC_FIELD = "async";
    public static final String JSON_COUNT_FIELD = "count";
    public static final String JSON_TEST_CASES_FIELD = "test_cases";
    public static final String JSON_RESPONSE_FIELD = "response";
    public static final String JSON_SIZE_FIELD = "size";
    public static final String JSON_IDS_FIELD = "ids";
    public static final String JSON_FAILED_COUNT_FIELD = "failed";
    public static final String JSON_TEST_CASE_NAME_FIELD = "test_case_name";
    public static final String JSON_ROWS_FIELD = "rows";
    public static final String JSON_COLUMNS_FIELD = "columns";
    public static final String JSON_X_COORDINATE_FIELD = "x";
    public static final String JSON_Y_COORDINATE_FIELD = "y";
    public static final String JSON_COORDINATES_FIELD = "coordinates";
    public static final String JSON_BUILD_NUMBER_FIELD = "build";
    public static final String JSON_SDK_LEVEL_FIELD = "sdk_level";
    public static final String JSON_BUILD_FINGERPRINT_FIELD = "build_fingerprint";
    public static final String JSON_BASEBAND_VERSION_FIELD = "baseband_version";
    /**
     * The value is "carrier_name", whatever the spelling of the constant name.
     */
    public static final String JSON_CARRER_FIELD = "carrier_name";
    public static final String JSON_MEMORY_SIZE_FIELD = "memory_size";
    public static final String JSON_STORAGE_CAPACITY_FIELD = "storage_total";
    public static final String JSON_STORAGE_FREE_FIELD = "storage_free";
    public static final String JSON_SERIAL_FIELD = "serial_number";
    public static final String JSON_IMEI_FIELD = "imei";
    public static final String JSON_MAC_FIELD = "mac_address";
    public static final String JSON_PLAY_BACK_DURATION_FIELD = "duration";
    public static final String JSON_HEADSET_STATUS_FIELD = "headset";
    public static final String JSON_OS_FIELD = "operating_system";
    public static final String JSON_REPLY_TO_FIELD = "reply_to";
    /**
     * "min" and "max" are separate keys, one for each bound.
     */
    public static final String JSON_MIN_FIELD = "min";
    public static final String JSON_MAX_FIELD = "max";
    public static final String JSON_PORT_FIELD = "port";
    public static final String JSON_MARKETING_NAME_FIELD = "marketing_name";
    public static final String JSON_DISPLAY_STATE_FIELD = "display_state";
    /**
     * The value is "factory_reset", not a form of the constant name.
     */
    public static final String JSON_DATA_WIPE_FIELD = "factory_reset";
    public static final String JSON_DUT_FIRMWARE_FIELD = "dut_firmware";
    public static final String JSON_SECURITY_PATCH_LEVEL_FIELD = "security_patch_level";
    public static final String JSON_DEVICE_OWNER_FIELD = "device_owner";
    public static final String JSON_FOCUS_CHANGE_SUMMARY_FIELD = "focus_change_summary";
    public static final String JSON_FOCUS_GAINED_FIELD = "focus_gained";
    public static final String JSON_FOCUS_LOST_FIELD = "focus_lost";
    public static final String JSON_RAW_TOUCH_DATA = "raw_touch_data";
    public static final String JSON_REAL_DEVICE_NAME = "real_device_name";

    // Device and network info
    public static final String LGE_SOFTWARE_VERSION = "lge_software_version";
    public static final String MOBILE_DEVICE_NUMBER = "mobile_device_number";
    public static final String SAMSUNG_NAME = "samsung";
    public static final String VERIZON = "verizon";
    /**
     * The two Wi-Fi keys are plain text values, with no units in the strings.
     */
    public static final String WIFI_CENTER_FREQUENCY = "wifi_center_frequency";
    public static final String WIFI_SIGNAL_STRENGTH = "wifi_signal_strength";

    // Brightness messages and extras.
    public static final String BRIGHTNESS_ID_KEY = "brightness";

    //Camera result extras
    public static final String CAMERA_RESULT_MESSAGE_KEY = "camera_result_intent";
    /**
     * Both camera result keys end in "_intent" and differ only in their middle word.
     */
    public static final String CAMERA_REPLY_KEY = "camera_extra_intent";

    public static final String RECEIVE_ON_START = "receive_on_start";

    //GPS info
    public class GpsInfo {
        public static final String LATITUDE = "lat";
        public static final String LONGITUDE = "lon";
        /**
         * The last-known pair uses "last_lat" and "last_lon", kept apart from the current "lat"
         * and "lon".
         */
        public static final String LAST_KNOWN_LATITUDE = "last_lat";
        public static final String LAST_KNOWN_LONGITUDE = "last_lon";
    }

    // IR emitter info
    public class IrInfo {
        /**
         * The value keeps an uppercase "IR", so a case-sensitive lookup with "ir_parameters" would
         * not match it.
         */
        public static final String IR_PARAMETERS_KEY = "IR_parameters";

        public static final String JSON_CYCLES_FIELD = "cycles";
        public static final String JSON_FREQUENCY_FIELD = "frequency";
        public static final String JSON_TIME_FIELD = "time";
    }

    // Camera info
    public class CameraInfo {
        public static final String CAMERAS_KEY = "cameras";
        public static final String CAMERA_ERROR_KEY = "camera_error";
        public static final String CAMERA_PARAMETERS_KEY = "camera_parameters";
        public static final String CAMERA_TYPE_KEY = "type";
        public static final String CAMERA_DIRECTION_KEY = "camera_facing";
        /**
         * The three focus type values are "auto", "fixed" and "manual", and all three are
         * distinct.
         */
        public static final String AUTO_FOCUS_TYPE = "auto";
        public static final String FIXED_FOCUS_TYPE = "fixed";
        public static final String MANUAL_LENS_TYPE = "manual";
        public static final String FOCUS_DISTANCE_KEY = "focus_distance";
        public static final String AUTO_EXPOSURE_KEY = "auto_exposure";
    }

    //Defects info
    public class Defects {
        public static final String DEFECTS_KEY = "defects";
        public static final String DEFECTS_EXTRA_KEY = "extra_defect";
    }

    //Battery info
    public class BatteryInfo {
        public static final String INFO = "battery_info";
        /**
         * The three power source keys share the "battery_" prefix, while VOLTAGE, TEMPERATURE,
         * HEALTH and CHARGING have no prefix.
         */
        public static final String BATTERY_AC = "battery_ac";
        public static final String BATTERY_USB = "battery_usb";
        public static final String BATTERY_WIRELESS = "battery_wireless";
        public static final String LEVEL = "battery_level";
        public static final String VOLTAGE = "voltage";
        public static final String TEMPERATURE = "temperature";
        public static final String HEALTH = "health";
        public static final String CHARGING = "charging";
    }

    //Storage info
    public class StorageInfo {
        public static final String STORAGE_INFO = "storage_info";
        public static final String MEDIA_PATH_KEY = "path";
        public static final String MEDIA_STATE_KEY = "state";
        public static final String MEDIA_REMOVABLE_KEY = "removable";
        public static final String MEDIA_EMULATED_KEY = "emulated";
        /**
         * This value names a folder path key, separate from MEDIA_PATH_KEY, which is "path".
         */
        public static final String SD_CARD_APP_FOLDER_PATH = "sd_card_folder_path";
    }

    // SD Card read/write info
    public class SDCardReadWriteStatus {
        public static final String RESULT_KEY = "result";
        public static final String READ_WRITE_STATUS_KEY = "read_write_status";
        /**
         * The status values are "deleting", "reading", "writing" and "done".
         */
        public static final String READ_WRITE_STATUS_DELETE = "deleting";
        public static final String READ_WRITE_STATUS_READING = "reading";
        public static final String READ_WRITE_STATUS_WRITING = "writing";
        /**
         * The name ends in lowercase "done" and the value is "done".
         */
        public static final String READ_WRITE_STATUS_done = "done";
        public static final String RESULT_PASS = "pass";
        public static final String RESULT_FAIL = "failed";
        /**
         * "NA" is uppercase, unlike the other result values.
         */
        public static final String RESULT_NA = "NA";
        public static final String ERROR_MESSAGE_KEY = "error_message";
        public static final String DELETE_STATUS_KEY = "delete_state";
        /**
         * These three are human-readable messages with spaces and capitals, not keys.
         */
        public static final String NO_SD_CARD_PATH_AVAILABLE = "NO SD Card path available";
        public static final String CANNOT_PARSE_FILE_SIZE_INPUT = "Cannot parse file size";
        public static final String WRONG_FILE_SIZE_INPUT = "Wrong file size input";
    }
}
