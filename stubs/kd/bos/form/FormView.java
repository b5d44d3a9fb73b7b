/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/** A plain open form for the host's part: its parent form, its data and how it was opened. */
public class FormView implements IFormView {

    private final IFormView parentView;
    private final IDataModel model;
    private final FormShowParameter formShowParameter = new FormShowParameter();

    public FormView(IFormView parentView, IDataModel model) {
        this.parentView = parentView;
        this.model = model;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
