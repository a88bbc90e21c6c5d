/*
 * Shows a modal window that lists the sub tasks of one download and keeps that list in step with
 * download change events from the bus. FXML loading calls initialize, which subscribes at once.
 * show then fills the list through setListView and only afterwards sets downloadModel, so events
 * are ignored until that point. After the window closes, show ends the subscription. Row selection
 * is kept in a static list, so the selected marks can be put back after an event reloads the rows.
 */
package com.valtarel.desktop;

import com.valtarel.desktop.manager.BoxStoreManager;
import com.valtarel.desktop.manager.DownloadEventChange;
import com.valtarel.desktop.model.DownloadModel;
import com.valtarel.desktop.utils.RxBus;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.MouseButton;
import javafx.stage.Modality;
import javafx.stage.Stage;

import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SubTaskController {

    public ListView listView;
    /**
     * Set by show after setListView. Only its id is read, to fetch the current task from the
     * store, and while it is null every event is dropped.
     */
    private DownloadModel downloadModel;
    /**
     * Backs the ListView. An event either replaces its rows or copies fresh data into the rows
     * already there.
     */
    ObservableList<DownloadModel> observableList = FXCollections.observableArrayList();

    /**
     * Static, so every instance of this controller shares it. It holds the rows chosen by the last
     * primary click, and events use it to set the selected flag again on newly loaded objects.
     */
    private static List<DownloadModel> selectedItems = new ArrayList<>();

    /**
     * Ended when the window closes, so a closed window no longer follows the events.
     */
    private Subscription subscription;

    @FXML
    void initialize() {
        // The immediate schedulers run the callback on whichever thread posts the event, so all UI
        // work below goes through Platform.runLater.
        subscription = RxBus.getDefault().toObserverable(DownloadEventChange.class)
                .onBackpressureBuffer()
                .subscribeOn(Schedulers.immediate())
                .observeOn(Schedulers.immediate())
                .subscribe(new Action1<DownloadEventChange>() {
                    @Override
                    public void call(DownloadEventChange downloadEventChange) {
                       if (downloadEventChange.evnet == -109) {
                           return;
                       }
                       if (downloadModel == null) return;
                       // Reads the task again by id, so the sub task list reflects the store
                       // rather than the object held by this window.
                       DownloadModel mdownloadModel = BoxStoreManager.getBoxStore().boxFor(DownloadModel.class).get(downloadModel.getId());
                       // The task is gone once its last sub task is removed; the rows stay as they are.
                       if (mdownloadModel == null) return;
                       List<DownloadModel> downloadModels = mdownloadModel.getSubBtTasks();
                        Platform.runLater(() -> {

                            // Newly loaded objects are marked selected when they equal an entry in
                            // selectedItems.
                            for (DownloadModel downloadModel : downloadModels) {
                                if (selectedItems.contains(downloadModel)) {
                                    downloadModel.setSelected(true);
                                }
                            }

                            // List.equals compares the lists element by element with equals. If
                            // the store now has 4 sub tasks and the window shows 3, every row is
                            // replaced. If both hold the same 3, each existing row copies its
                            // matching object, so the rows keep their identity.
                            if (!downloadModels.equals(observableList)) {
                                observableList.setAll(downloadModels);
                            } else {
                                for (DownloadModel download : observableList) {
                                    for (DownloadModel i : downloadModels) {
                                        if (download.equals(i)) {
                                            download.copy(i);
                                            break;
                                        }
                                    }
                                }
                            }
                            // Copying fields into existing objects raises no list change, so cells
                            // would show old values without this redraw.
                            listView.refresh();
                        });
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    public void setListView(DownloadModel downloadModel) {
        observableList.clear();
        // Rows come from the sub tasks of the model passed in, which show reads from the store.
        observableList.setAll(downloadModel.getSubBtTasks());
        listView.setItems(observableList);
        listView.setCellFactory(param -> {
            // param is the ListView that asked for a cell. This local hides the field of the same
            // name.
            ListView listView = (ListView) param;
            ListCell<DownloadModel> cell = new ListViewCell();
            cell.setOnMouseClicked(e -> {
                {
                    // A single primary click on an empty cell, where the item is null, clears
                    // selectedItems, every row's flag and the selection model. A click on a filled
                    // cell copies the selection model's current picks into selectedItems and flags
                    // them.
                    if (e.getClickCount() == 1 && e.getButton() == MouseButton.PRIMARY) {
                        DownloadModel model = cell.getItem();
                        if(model == null) {
                            selectedItems.clear();
                            List<DownloadModel> items = listView.getItems();
                            for (DownloadModel m : items) {
                                m.setSelected(false);
                            }
                            listView.getSelectionModel().clearSelection();
                            return;
                        }

                        selectedItems.clear();
                        List<DownloadModel> sItems = listView.getSelectionModel().getSelectedItems();
                        for (DownloadModel m : sItems) {
                            m.setSelected(true);
                        }
                        selectedItems.addAll(sItems);

                    } else if (e.getClickCount() == 1 && e.getButton() == MouseButton.SECONDARY) {
                        // A single secondary click opens a context menu for the rows currently
                        // selected, at the cursor's screen position.
                        List<DownloadModel> selectItems = listView.getSelectionModel().getSelectedItems();
                        DownloadSubItemMenu itemMenu = new DownloadSubItemMenu(selectItems);
                        itemMenu.show(listView, e.getScreenX(), e.getScreenY());
                    }
                }
            });
            return cell;
        });


        // Multiple selection lets one click handler or one menu act on several sub tasks at once.
        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    public static void show(DownloadModel _model) {
        try {
            DownloadModel model = BoxStoreManager.getBoxStore().boxFor(DownloadModel.class).get(_model.getId());
            FXMLLoader loader = new FXMLLoader(AddDialog.class.getResource("/fxml/sub_task.fxml"));
            Parent root = loader.load();
            Scene scene = new Scene(root, 800, 500);
            Stage newStage = new Stage();
            newStage.setScene(scene);
            newStage.setResizable(false);
            newStage.initModality(Modality.APPLICATION_MODAL);
            newStage.setTitle(model.getFname()+"(共"+model.getIs().size()+"个任务)");
            SubTaskController controller = loader.getController();
            controller.setListView(model);
            // Set after setListView, so events that arrive while the rows are being filled fail
            // the null check and are skipped.
            controller.downloadModel = _model;
            // Blocks until the modal window closes, so the unsubscribe below runs only once it is
            // gone.
            newStage.showAndWait();
            controller.subscription.unsubscribe();
        } catch (Exception e) {
            // Any failure, such as the FXML load, is only printed, and the window is not shown.
            e.printStackTrace();
        }
    }
}
