package com.valtarel.desktop;

import com.valtarel.desktop.model.DownloadModel;

import javafx.scene.control.ListCell;

public class ListViewCell extends ListCell<DownloadModel> {

	public ListViewCell() {
		super();
	}

	// Models are equal by url, so a reused cell given the same row again would skip updateItem
	// and keep showing the old values; every update draws the row anew.
	@Override
	protected boolean isItemChanged(DownloadModel oldItem, DownloadModel newItem) {
		return true;
	}

	@Override
	public void updateItem(final DownloadModel model, boolean empty) {
		super.updateItem(model, empty);
		if(model != null){
            // A new cell controller, and so a new FXML load, is made on every update that has an
            // item.
            DownloadListCellController listCell = new DownloadListCellController();
			setGraphic(listCell.getListCell());
			listCell.updateView(model);
		}else{
			// Cells are reused, so an empty cell must drop its graphic or it would show stale
			// content.
			setGraphic(null);
		}
	}

}
