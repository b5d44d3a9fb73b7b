/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IFormView getParentView();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();
}
