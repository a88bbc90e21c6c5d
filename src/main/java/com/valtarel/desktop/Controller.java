/*
 * Backs the main window. Its handlers turn toolbar clicks on the selected rows into start, stop
 * and delete calls on the download service, and its list shows every stored download model. After
 * FXML injection, initialize fills the list, then subscribes to download change events, reloading
 * all models from the store and applying them on the JavaFX thread. A static list of selected
 * models is kept in step with the view's selection on every primary click and reapplied to freshly
 * loaded models, so their selected flag survives reloads. Other handlers pick a torrent file or
 * save folder, open links and folders, and copy a group number to the clipboard.
 */
package com.valtarel.desktop;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.flash.download.engine.DownloadEngine;
import com.valtarel.desktop.manager.BoxStoreManager;
import com.valtarel.desktop.manager.DownloadEventChange;
import com.valtarel.desktop.manager.DownloadService;
import com.valtarel.desktop.model.DownloadConfig;
import com.valtarel.desktop.model.DownloadModel;
import com.valtarel.desktop.utils.HttpUtils;
import com.valtarel.desktop.utils.RxBus;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import org.apache.commons.lang.StringUtils;

import rx.schedulers.Schedulers;

public class Controller {

    @FXML
    private Button btnAdd;
    @FXML
    private Button btnSatrt;
    @FXML
    private Button btnPause;
    @FXML
    private Button btnDelete;
    @FXML
    private ListView<DownloadModel> listView;
    /**
     * Static, so it is shared by every controller instance. contains checks against it use
     * DownloadModel.equals, so a freshly loaded model matches an old one that compares equal.
     */
    private static List<DownloadModel> selectedItems = new ArrayList<>();

    /**
     * Collects the URL of each selected row and hands them all to the service in one call; nothing
     * happens when no row is selected.
     */
    public void onDeleteClick(ActionEvent actionEvent) {
        System.out.println("delete click.");
        List<DownloadModel> selectItems = listView.getSelectionModel().getSelectedItems();
        if(selectItems == null || selectItems.size()  == 0)
            return;

        List<String> urls = new ArrayList<>();
        for(DownloadModel item :selectItems){
            urls.add(item.getUrl());
        }
        DownloadService.getInstance().deleteDownloadAll(urls, new Runnable() {
            @Override
            public void run() {
                System.out.println("delete ok~");
            }
        });
    }

    public void onAddClick(ActionEvent actionEvent) {
        AddDialog.show();
    }

    /**
     * Starts each selected row by its URL, with one service call per row; an empty selection is a
     * no-op.
     */
    public void onStartClick(ActionEvent actionEvent) {
        List<DownloadModel> selectItems = listView.getSelectionModel().getSelectedItems();
        if(selectItems == null || selectItems.size()  == 0)
            return;
        for(DownloadModel item :selectItems){
            DownloadService.getInstance().startDownload(item.getUrl());
        }
    }

    /**
     * Stops each selected row by its URL; an empty selection is a no-op.
     */
    public void onPauseClick(ActionEvent actionEvent) {
        List<DownloadModel> selectItems = listView.getSelectionModel().getSelectedItems();
        if(selectItems == null || selectItems.size()  == 0)
            return;

        for(DownloadModel item :selectItems){
            DownloadService.getInstance().stopDownload(item.getUrl());
        }
    }

    /**
     * Backing list given to the view. Reloads replace or update its contents in place, so the view
     * keeps the same list object.
     */
    ObservableList<DownloadModel> observableList = FXCollections.observableArrayList();

    /**
     * Loads all stored models, marks those found in selectedItems, shows them, and installs a cell
     * factory whose cells handle mouse clicks.
     */
    public void setListView(){
        List<DownloadModel> downloadModels = BoxStoreManager.getBoxStore().boxFor(DownloadModel.class).getAll();
        for(DownloadModel model:downloadModels) {
            if(selectedItems.contains(model))
                model.setSelected(true);

        }
        observableList.setAll(downloadModels);
        listView.setItems(observableList);
        listView.setCellFactory(new Callback<ListView<DownloadModel>, ListCell<DownloadModel>>() {
            public ListCell<DownloadModel> call(ListView<DownloadModel> listView) {
                ListViewCell cell = new ListViewCell();
                cell.setOnMouseClicked((event)->{
                    if(event.getClickCount() == 1 && event.getButton() == MouseButton.PRIMARY){
                        DownloadModel model = cell.getItem();
                        // A primary click on an empty cell clears the saved selection, every row's
                        // flag and the view's own selection.
                        if(model == null){
                            selectedItems.clear();

                            List<DownloadModel> items = listView.getItems();
                            for(DownloadModel m:items)
                                m.setSelected(false);

                            listView.getSelectionModel().clearSelection();
                        }else{
                            // A primary click on a row rebuilds selectedItems from the view's
                            // current selection, which may hold several rows under multiple
                            // selection.
                            selectedItems.clear();

                            List<DownloadModel> sItems = listView.getSelectionModel().getSelectedItems();
                            for(DownloadModel m:sItems)
                                m.setSelected(true);
                            selectedItems.addAll(sItems);
                        }

                    }//右键菜单
                    else if(event.getClickCount() ==1 && event.getButton() == MouseButton.SECONDARY ){
                        // A right-click on an empty cell shows no menu.
                        DownloadModel model = cell.getItem();
                        if(model == null)
                            return;

                        // The menu is built anew on each click from the row's model, so its
                        // entries match that model's state at that moment.
                        DownloadItemMenu itemMenu = new DownloadItemMenu(model);
                        itemMenu.show(listView, event.getScreenX(),event.getScreenY());
                    }
                });
                return cell;
            }
        });
    }

    @FXML
    void initialize() {
        // Fills the list from the store before any change event is handled.
        setListView();
        // With the immediate scheduler, the handler runs on whichever thread posts the event. The
        // store is read there, and only the view work is posted to the JavaFX thread.
        RxBus.getDefault().toObserverable(DownloadEventChange.class)
                .onBackpressureBuffer()
                .subscribeOn(Schedulers.immediate())
                .observeOn(Schedulers.immediate()).subscribe(downloadEventChange -> {
            // Events with this code are ignored and cause no reload.
            if(downloadEventChange.evnet == -109){
                return;
            }

            List<DownloadModel> downloadModels = BoxStoreManager.getBoxStore().boxFor(DownloadModel.class).getAll();
            Platform.runLater(()->{
                    //数据更新

                for(DownloadModel model:downloadModels){
                        // Reapplies the selected flag, since each reload yields new model objects.
                        if(selectedItems.contains(model))
                            model.setSelected(true);
                    }

                    // List equals compares element by element using DownloadModel.equals. When
                    // membership or order differs, the contents are replaced. Otherwise each
                    // existing model calls copy with its matching fresh model, so the objects the
                    // cells hold stay the same.
                    if(!downloadModels.equals(observableList))
                        observableList.setAll(downloadModels);
                    else{
                        for(DownloadModel model:observableList){
                            for(DownloadModel i:downloadModels){
                                if(model.equals(i)){
                                    model.copy(i);
                                    break;
                                }
                            }
                        }
                    }
                    // Forces the cells to redraw, because updating models in place fires no list
                    // change.
                    listView.refresh();
                 });
        }, throwable -> {
        });
        // Multiple selection lets the toolbar handlers act on several rows at once.
        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        String filePath = DownloadEngine.getEngine().rootPath();
        labelDownloadPath.setText("下载路径:" + filePath);

        //获取信息
        new Thread(()->{
            // Runs on its own thread so the network call does not block the UI. The label is set
            // on the JavaFX thread, and only when msg is non-empty. Any exception during the fetch
            // or parse is printed, and the label stays as it was.
            try {
                String body = HttpUtils.get("http://site.example/flash/pc/msg?vcode=" + DownloadService.VCODE, null);
                JSONObject obj = JSON.parseObject(body);
                String msg = obj.getString("msg");
                if (!StringUtils.isEmpty(msg)) {
                    Platform.runLater(() -> labelInfo.setText(msg));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }).start();
    }

    @FXML
    public Button btnOpenTorrent;
    /**
     * Opens a torrent picker that starts in the engine's root folder. A cancelled dialog returns
     * null and nothing follows; otherwise the chosen absolute path goes to the BT select dialog.
     */
    public void onOpenTorrentClick(ActionEvent actionEvent) {
        FileChooser fileChooser= new FileChooser();
        fileChooser.setTitle("选择种子文件");
        fileChooser.setInitialDirectory(new File(DownloadEngine.getEngine().rootPath()));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("TORRENT", "*.torrent")
        );

        File selectedFile = fileChooser.showOpenDialog(((Node)actionEvent.getSource()).getScene().getWindow());
        if(selectedFile!=null){
            BTSelectDialog.show(selectedFile.getAbsolutePath());
        }
    }


    public Label labelDownloadPath;
    public Label labelQQ;
    public Label labelInfo;
    /**
     * Stores the chosen folder as savePath in the first DownloadConfig, creating one if the store
     * has none, then updates the label. The dialog starts at the engine's current root path.
     */
    public void onSettingDownloadPathClick(MouseEvent mouseEvent) {
        DirectoryChooser fileChooser= new DirectoryChooser();
        fileChooser.setTitle("设置下载路径");
        fileChooser.setInitialDirectory(new File(DownloadEngine.getEngine().rootPath()));
        File selectedFile = fileChooser.showDialog(((Node)mouseEvent.getSource()).getScene().getWindow());
        if(selectedFile!=null){
            //存到数据库
            DownloadConfig config = BoxStoreManager.getBoxStore().boxFor(DownloadConfig.class).query().build().findFirst();
            if(config!=null){
                config.savePath = selectedFile.getAbsolutePath();
                BoxStoreManager.getBoxStore().boxFor(DownloadConfig.class).put(config);
            }else{
                config = new DownloadConfig();
                config.savePath = selectedFile.getAbsolutePath();
                BoxStoreManager.getBoxStore().boxFor(DownloadConfig.class).put(config);
            }
            labelDownloadPath.setText("下载路径:"+selectedFile.getAbsolutePath());
        }
    }

    /**
     * Opens the engine's root folder through the desktop API.
     */
    public void onDownloadPathClick(MouseEvent mouseEvent) {
        DesktopApi.open(new File(DownloadEngine.getEngine().rootPath()));
    }

    public void onLabelInfoClick(MouseEvent mouseEvent) {
        DesktopApi.browse(URI.create("http://bbs.site.example/download.html"));
    }

    /**
     * A primary click opens the group link in the browser. A secondary click copies the label's
     * text to the system clipboard and shows a toast. Other buttons do nothing.
     */
    public void onLabelQQClick(MouseEvent mouseEvent) {
        if(mouseEvent.getButton() == MouseButton.PRIMARY){
            DesktopApi.browse(URI.create("https://shang.qq.com/wpa/qunwpa?idkey=YOUR_IDKEY"));
        }else if(mouseEvent.getButton() == MouseButton.SECONDARY){
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent clipboardContent = new ClipboardContent();
            clipboardContent.putString(labelQQ.getText());
            clipboard.setContent(clipboardContent);
            ToastUtil.toast("群号已复制到粘贴板.");
        }


    }
}
