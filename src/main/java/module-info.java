/**
 * Declares the JavaFX, Kotlin, desktop and serialization dependencies, exports both packages and
 * opens each to javafx.fxml for reflective access.
 */
module kr.co.talralix.pdfront {
    requires javafx.controls;
    requires javafx.fxml;
    requires kotlin.stdlib;
    requires java.desktop;
    requires javafx.swing;
    requires kotlinx.serialization.core;
    requires kotlinx.serialization.json;

    exports kr.co.talralix.pdfront;
    opens kr.co.talralix.pdfront to javafx.fxml;

    exports kr.co.talralix.pdfront.nativeinterface;
    opens kr.co.talralix.pdfront.nativeinterface to javafx.fxml;
}
