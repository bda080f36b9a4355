/*
 * Builds and runs the JavaFX windows that the signer uses for user input: a form that opens a key
 * store, a list for picking a key, file and directory choosers, and an HTML editor. Each public
 * dialog method blocks until its window closes, using showAndWait or a native chooser, so it must
 * be called on the JavaFX application thread. The results come back to the caller in two ways:
 * fillStorageInfo writes them into the StorageInfo it is given, and the other methods return a
 * value that is null or an empty Optional on cancel. All visible text comes from getMessage, which
 * reads the resource bundle for the current locale on every call.
 */
package kz.gov.quaberex.cms.fx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.web.HTMLEditor;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import kz.gov.quaberex.cms.BundleLog;
import kz.gov.quaberex.cms.BundleProvider;
import kz.gov.quaberex.cms.exception.ClientException;
import kz.gov.quaberex.cms.type.FileExtension;
import kz.gov.quaberex.cms.type.StorageInfo;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;
import kz.gov.quaberex.reference.KeyStoreEntry;

public class JavaFXThread {

    /**
     * Shared by every list cell built in keyChooser to print certificate validity as
     * day.month.year and 24-hour time.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    Font font = new Font("Arial", 15);

    /**
     * Read again on each getMessage call, so a setLocale change affects only dialogs built
     * afterwards.
     */
    Locale locale;

    public JavaFXThread(Locale locale) {
        this.locale = locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Fills storageInfo in place and returns only when the form window closes. The submit handler
     * closes it only after a key store has been set, but the user may also close the window
     * directly, which leaves the key store unset.
     */
    public void fillStorageInfo(StorageInfo storageInfo) {

        Stage stage = new Stage();
        VBox vBox = buildStage(stage);

        GridPane gridPane = createFormPane();

        addUIControls(gridPane, stage, storageInfo);

        vBox.getChildren().addAll(gridPane);

        stage.showAndWait();
    }

    /**
     * Lays out a header row, a container row, a password row and a submit row. The container row
     * is a drop-down of container names for token storages and a read-only path with a chooser
     * button otherwise.
     */
    private void addUIControls(GridPane gridPane, Stage stage, StorageInfo storageInfo) {

        Label headerLabel = new Label(getMessage("storage"));
        headerLabel.setFont(Font.font("Arial", FontWeight.BOLD, 24));
        gridPane.add(headerLabel, 0, 0, 2, 1);
        GridPane.setHalignment(headerLabel, HPos.CENTER);
        GridPane.setMargin(headerLabel, new Insets(20, 0, 20, 0));

        Label nameLabel = new Label(getMessage("storage.path"));

        gridPane.add(nameLabel, 0, 1);

        if (storageInfo.getStorage().isToken()) {
            ObservableList<String> options =
                    FXCollections.observableArrayList(storageInfo.getContainers());
            final ComboBox<String> containerComboBox = new ComboBox<>(options);

            containerComboBox.setOnAction((event) -> {
                storageInfo.setContainer(containerComboBox.getSelectionModel().getSelectedItem());
            });
            // Preselects the first container and copies it into storageInfo, so a container is set
            // even if the user never touches the drop-down. With an empty container list the
            // selection stays null, and submit then reports the empty-field error.
            containerComboBox.getSelectionModel().selectFirst();
            storageInfo.setContainer(containerComboBox.getSelectionModel().getSelectedItem());
            gridPane.add(containerComboBox, 1, 1);
        } else {
            TextField containerField = new TextField();
            // Disabled so the path can only come from the file chooser below.
            containerField.setDisable(true);
            Button fileBtn = new Button(getMessage("btn.choose") + "..");
            fileBtn.setOnAction(event -> {
                // Uses the form stage as owner so the chooser stays above it. A cancelled chooser
                // returns null, which keeps the previous path.
                File f = getFile("", FileExtension.pkcs12, stage);
                if (f != null) {
                    containerField.setText(f.getPath());
                    storageInfo.setContainer(f.getPath());
                }
            });

            HBox hb = new HBox();
            hb.setSpacing(1);
            hb.getChildren().addAll(containerField, fileBtn);
            HBox.setHgrow(containerField, Priority.ALWAYS);
            gridPane.add(hb, 1, 1);
        }

        Label passwordLabel = new Label(getMessage("pwd"));
        gridPane.add(passwordLabel, 0, 2);
        PasswordField passwordField = new PasswordField();
        gridPane.add(passwordField, 1, 2);

        Button submitButton = new Button(getMessage("open"));
        submitButton.setDefaultButton(true);
        submitButton.setPrefWidth(100);
        gridPane.add(submitButton, 0, 3, 2, 1);
        GridPane.setHalignment(submitButton, HPos.CENTER);
        GridPane.setMargin(submitButton, new Insets(10, 0, 10, 0));

        submitButton.setOnAction((event) -> {

            // Empty-field check: a missing container or a zero-length password shows an error and
            // leaves the form open.
            storageInfo.setPassword(passwordField.getText());

            if (storageInfo.getContainer() == null || storageInfo.getPassword() == null
                    || storageInfo.getPassword().length == 0) {
                showAlert(AlertType.ERROR, stage, getMessage("error"), getMessage("error.empty"));
                return;
            }

            // Any failure, including the ClientException built by getKeyStore, is shown as an
            // alert while the form stays open, so the user can retry. The stage closes only after
            // a successful load.
            try {
                storageInfo.setKeyStore(getKeyStore(storageInfo));
            } catch (Exception exception) {
                showAlert(AlertType.ERROR, stage, getMessage("error"), exception.getMessage());
                return;
            }

            stage.close();
        });
    }

    /**
     * Loads the key store with the KALKAN provider and turns provider errors into user-facing
     * ClientExceptions. A wrong password gives the wrong-PIN text, and when a try count is known
     * it adds the remaining attempts: tryCount 2 gives "<wrongPin> <retryCount> 2", while -1 adds
     * nothing. A blocked password gets its own message, any other code passes the provider message
     * through, and non-provider exceptions propagate unchanged.
     */
    private KeyStore getKeyStore(StorageInfo storageInfo) throws Exception {

        try {
            return KeyStoreUtil.getKeyStore(storageInfo.getStorage(),
                    storageInfo.getContainer(), storageInfo.getPassword(),
                    BundleProvider.KALKAN.getProvider());
        } catch (ProviderUtilException e) {
            BundleLog.LOG.log(1, e.getMessage(), e);
            if (e.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
                String msg = getMessage("pwd.wrongPin");
                if (e.getTryCount() > -1) {
                    msg += " " + getMessage("pwd.retryCount") + " " + e.getTryCount();
                }
                throw new ClientException(msg);
            } else if (e.getCode().equals(ProviderUtilExceptionCode.BLOCKED_KEYSTORE_PASSWORD)) {
                throw new ClientException(getMessage("pwd.blocked"));
            } else {
                throw new ClientException(e.getMessage());
            }
        }
    }

    /**
     * Non-blocking alert owned by the given window, so the form's event handler returns at once
     * and the form stays usable.
     */
    private void showAlert(AlertType alertType, Window owner, String title, String message) {
        final Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.initOwner(owner);
        alert.show();
    }

    /**
     * Two-column grid: labels right-aligned with at least 150 px, and controls at least 200 px
     * that take all extra width.
     */
    private GridPane createFormPane() {
        GridPane gridPane = new GridPane();
        gridPane.setAlignment(Pos.CENTER);
        gridPane.setPadding(new Insets(1, 1, 1, 1));
        gridPane.setHgap(10);
        gridPane.setVgap(10);

        ColumnConstraints columnOneConstraints =
                new ColumnConstraints(150, 150, Double.MAX_VALUE);
        columnOneConstraints.setHalignment(HPos.RIGHT);

        ColumnConstraints columnTwoConstraints =
                new ColumnConstraints(200, 200, Double.MAX_VALUE);
        columnTwoConstraints.setHgrow(Priority.ALWAYS);

        gridPane.getColumnConstraints().addAll(columnOneConstraints, columnTwoConstraints);

        return gridPane;
    }

    /**
     * Prepares an always-on-top, non-resizable 500x250 window and returns the padded VBox that
     * callers fill. The Group given to the Scene constructor is replaced straight away by the
     * BorderPane root.
     */
    private VBox buildStage(Stage stage) {
        stage.setAlwaysOnTop(true);
        setIcon(stage);
        stage.setTitle("EzSigner");
        VBox vbox = new VBox();
        vbox.setSpacing(5);
        vbox.setPadding(new Insets(10, 10, 10, 10));

        final Group root = new Group();
        final BorderPane borderPane = new BorderPane();
        BorderPane.setMargin(vbox, new Insets(20, 5, 15, 5));
        borderPane.setCenter(vbox);

        final Scene scene = new Scene(root, 500, 250);
        scene.setRoot(borderPane);

        stage.setScene(scene);
        stage.setResizable(false);
        stage.centerOnScreen();
        return vbox;
    }

    /**
     * Shows the selectable key entries and returns the alias of the chosen one. The Optional is
     * empty when the dialog is cancelled or closed, or when nothing is selected.
     */
    public Optional<String> keyChooser(Collection<Entry<String, KeyStoreEntry>> certificates) {
        final String[] value = {null};

        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(getMessage("key.list"));
        dialog.setHeaderText(getMessage("key.choose"));
        dialog.setGraphic(new ImageView(JavaFXThread.class.getResource("/password_icon.png").toString()));

        ButtonType chooseButtonType =
                new ButtonType(getMessage("btn.choose"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(chooseButtonType, ButtonType.CANCEL);
        Label mainLabel = new Label(getMessage("chooseKey"));
        mainLabel.setFont(font);

        // Entries without a value or without a subject CN are dropped here, so the cell code below
        // can rely on a non-null KeyStoreEntry.
        ListView<Entry<String, KeyStoreEntry>> listView = new ListView<>(FXCollections.observableArrayList(
                certificates.stream().filter(m -> {
                    if (m.getValue() == null || m.getValue().getSubjectCn() == null) {
                        return false;
                    }
                    return true;
                }).collect(Collectors.toList()))
        );
        // Each non-empty cell shows a vertical block of subject CN, algorithm, key id and validity
        // period. Empty or incomplete items clear both text and graphic, so that reused cells show
        // nothing stale.
        listView.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(Entry<String, KeyStoreEntry> item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null || item.getKey() == null || item.getValue().getSubjectCn() == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    KeyStoreEntry keyStoreEntry = item.getValue();

                    Label keyDn = new Label(getMessage("key.dn") + ": " + keyStoreEntry.getSubjectCn());
                    keyDn.setFont(font);

                    // The algorithm line always shows the "key.sign" text, whatever the entry
                    // holds.
                    Label keyAlgorithm = new Label(getMessage("key.algorithm") + ": " + getMessage("key.sign"));
                    keyAlgorithm.setFont(font);

                    Label keySerial = new Label(getMessage("key.serial") + ": " + keyStoreEntry.getKeyId());
                    keySerial.setFont(font);

                    Label certPeriod = new Label(getMessage("cert.period") + ": " + simpleDateFormat.format(
                            keyStoreEntry.getX509Certificate().getNotBefore()) + " - " + simpleDateFormat.format(
                            keyStoreEntry.getX509Certificate().getNotAfter()));
                    certPeriod.setFont(font);

                    VBox vbox = new VBox();
                    vbox.setSpacing(5);
                    vbox.setPadding(new Insets(5, 3, 10, 3));

                    vbox.getChildren().addAll(keyDn, keyAlgorithm, keySerial, certPeriod);
                    setGraphic(vbox);
                }
            }
        });
        // Preselects the first key so that pressing choose works at once. With an empty list
        // nothing is selected and the converter yields null.
        listView.getSelectionModel().select(0);
        listView.setMinSize(550, 250);
        dialog.getDialogPane().setContent(listView);

        // Only the choose button with a selection produces the alias. Every other way of closing
        // maps to null, which showAndWait turns into an empty Optional.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == chooseButtonType && listView.getSelectionModel().getSelectedItem() != null) {
                return listView.getSelectionModel().getSelectedItem().getKey();
            }
            return null;
        });

        return dialog.showAndWait();
    }

    /**
     * For callers without a window: a temporary transparent owner stage is opened around the
     * chooser and closed afterwards.
     */
    public File getFile(String initialFilePath, FileExtension fileExtension) {
        Stage stage = showTransparentStage();
        File f = getFile(initialFilePath, fileExtension, stage);
        stage.close();
        return f;
    }

    /**
     * Adds an extension filter unless the extension is null or "all". The initial directory is
     * used only when the given path exists. Returns null when the user cancels.
     */
    public File getFile(String initialFilePath, FileExtension fileExtension, Stage stage) {
        FileChooser fileChooser = new FileChooser();
        if (fileExtension != null && !fileExtension.equals(FileExtension.all)) {
            FileChooser.ExtensionFilter extFilter =
                    new FileChooser.ExtensionFilter(fileExtension.getDesc(), fileExtension.getExts());
            fileChooser.getExtensionFilters().add(extFilter);
        }

        if (initialFilePath != null && !initialFilePath.trim().isEmpty()) {
            File initialDir = new File(initialFilePath);
            if (Files.exists(initialDir.toPath())) {
                fileChooser.setInitialDirectory(initialDir);
            }
        }

        fileChooser.setTitle(getMessage("key.choose"));
        return fileChooser.showOpenDialog(stage);
    }

    /**
     * Same initial-directory rule as getFile, with the temporary owner stage closed once the
     * chooser returns. Returns null on cancel.
     */
    public File getDirectoryPath(String initialFilePath) {

        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle(getMessage("dir.choose"));

        if (initialFilePath != null && !initialFilePath.trim().isEmpty()) {
            File initialDir = new File(initialFilePath);
            if (Files.exists(initialDir.toPath())) {
                dirChooser.setInitialDirectory(initialDir);
            }
        }

        Stage stage = showTransparentStage();
        File f = dirChooser.showDialog(stage);
        stage.close();
        return f;
    }

    // Tiny transparent always-on-top stage used as the owner of file and directory choosers
    private Stage showTransparentStage() {
        // Callers must close it after their chooser returns, since nothing else hides it.
        Stage stage = new Stage();
        stage.setWidth(10);
        stage.setHeight(10);
        stage.setAlwaysOnTop(true);
        setIcon(stage);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.centerOnScreen();
        stage.show();
        return stage;
    }

    /**
     * Opens a resizable dialog holding an HTML editor preloaded with htmlText. Returns the edited
     * HTML only on OK, and null on cancel or on closing the window.
     */
    public String showEditor(String htmlText) {

        // One-element array so the lambda below can store the result.
        String[] result = new String[]{null};

        AnchorPane anchor = new AnchorPane();

        final HTMLEditor htmlEditor = new HTMLEditor();

        // Zero anchors on all sides make the editor fill the pane and follow dialog resizing.
        AnchorPane.setTopAnchor(htmlEditor, 0D);
        AnchorPane.setBottomAnchor(htmlEditor, 0D);
        AnchorPane.setLeftAnchor(htmlEditor, 0D);
        AnchorPane.setRightAnchor(htmlEditor, 0D);

        htmlEditor.setPrefHeight(350);
        htmlEditor.setStyle("-fx-font: 12 cambria;-fx-border-color: brown; -fx-border-width: 1;");
        htmlEditor.setHtmlText(htmlText);

        anchor.getChildren().addAll(htmlEditor);

        DialogPane dialogPane = new DialogPane();

        dialogPane.getButtonTypes().add(ButtonType.OK);
        dialogPane.getButtonTypes().add(ButtonType.CANCEL);

        Button okButton = (Button) dialogPane.lookupButton(ButtonType.OK);
        // OK is not the default button, so pressing Enter does not trigger OK; the dialog ends
        // only on an explicit button click or close.
        okButton.setDefaultButton(false);

        dialogPane.setContent(anchor);

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setDialogPane(dialogPane);
        dialog.setResizable(true);
        dialog.showAndWait().ifPresent(res -> {
            if (res == ButtonType.OK) {
                result[0] = htmlEditor.getHtmlText();
            }
        });
        return result[0];
    }

    /**
     * A missing icon resource is skipped. A read error is printed and the stage keeps working
     * without an icon.
     */
    private static void setIcon(Stage stage) {
        try {
            URL url = JavaFXThread.class.getResource("/icon.png");
            if (url != null) {
                try (InputStream is = url.openStream()) {
                    stage.getIcons().add(new Image(is));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the bundle for the current locale on each call. An unknown key throws
     * MissingResourceException.
     */
    public String getMessage(String key) {
        return ResourceBundle.getBundle("i18n/UILanguage", locale).getString(key);
    }
}
