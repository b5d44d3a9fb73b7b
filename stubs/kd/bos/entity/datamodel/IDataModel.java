/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** A form's data; a host's part may give it as a lambda over the bill it shows. */
public interface IDataModel {

    DynamicObjectCollection getEntryEntity(String entryName);
}
