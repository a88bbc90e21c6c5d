/*
 * Builds the ObjectBox model for two entities, DownloadConfig and DownloadModel, as serialized
 * bytes, and passes it to a BoxStoreBuilder together with the generated entity info singletons.
 * Each entity and property carries a local id and a long uid. The last-id markers must name the
 * highest of each, so that the store can match its saved schema to this model.
 */
package com.valtarel.desktop.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

  public static BoxStoreBuilder builder() {
    BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
    // The entity info classes registered here must match the entity names declared in getModel.
    builder.entity(DownloadConfig_.__INSTANCE);
    builder.entity(DownloadModel_.__INSTANCE);
    return builder;
  }

  private static byte[] getModel() {
    ModelBuilder modelBuilder = new ModelBuilder();
    // Entity id 2 with this uid is DownloadConfig, the highest entity id, so a new entity would
    // take id 3 and move this marker.
    modelBuilder.lastEntityId(2, 7094630314819556124L);
    // Both markers are zero because no entity declares an index or a relation.
    modelBuilder.lastIndexId(0, 0L);
    modelBuilder.lastRelationId(0, 0L);

    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("DownloadConfig");
    entityBuilder.id(2, 7094630314819556124L).lastPropertyId(3, 9162342742201796072L);
    // Types 6, 9, 5 and 1 are ObjectBox Long, String, Int and Bool; flag 1 marks the id property.
    entityBuilder.property("id", 6).id(1, 4437760796421633287L).flags(1);
    entityBuilder.property("savePath", 9).id(2, 473694216497058105L);
    entityBuilder.property("guid", 9).id(3, 9162342742201796072L);
    entityBuilder.entityDone();

    entityBuilder = modelBuilder.entity("DownloadModel");
    // This pair equals the group property (id 19), so a new property would take id 20 and update
    // this pair.
    entityBuilder.id(1, 6671364725639569496L).lastPropertyId(19, 696077917311222716L);
    entityBuilder.flags(1);

    entityBuilder.property("id", 6).id(1, 7674285800701663161L).flags(1);
    entityBuilder.property("url", 9).id(2, 7773761220384127055L);
    // Flag 4 is ObjectBox's not-null flag, set here on every Long, Int and Bool property except
    // the ids.
    entityBuilder.property("fileSize", 6).id(3, 6817647333508191337L).flags(4);
    entityBuilder.property("downSize", 6).id(4, 5094080986968663090L).flags(4);
    entityBuilder.property("fname", 9).id(5, 9129062762172260030L);
    entityBuilder.property("savePath", 9).id(6, 1135901763433200908L);
    entityBuilder.property("status", 5).id(7, 7336809396184329288L).flags(4);
    entityBuilder.property("updateTime", 6).id(8, 3775758902921660952L).flags(4);
    entityBuilder.property("rate", 6).id(9, 8204298039824892440L).flags(4);
    entityBuilder.property("remainingTime", 9).id(10, 4028492914037020267L);
    entityBuilder.property("isDir", 5).id(11, 8784955760833779984L).flags(4);
    entityBuilder.property("indexs", 9).id(12, 2712121860693192292L);
    entityBuilder.property("is", 9).id(13, 7322999714850122995L);
    entityBuilder.property("subTaskInfo", 9).id(14, 3123241250332979989L);
    entityBuilder.property("subBtTasks", 9).id(15, 1781846910705476321L);
    entityBuilder.property("prior", 5).id(16, 4313281031053316285L).flags(4);
    entityBuilder.property("aria2", 1).id(17, 8822528135638710246L).flags(4);
    entityBuilder.property("headers", 9).id(18, 1892091597030089510L);
    entityBuilder.property("group", 9).id(19, 696077917311222716L);
    entityBuilder.entityDone();

    return modelBuilder.build();
  }
}
