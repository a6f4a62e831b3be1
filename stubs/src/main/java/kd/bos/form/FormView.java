// Stand-in for the host platform: a form view over one bill; keeps what it was asked to redraw.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;

public class FormView implements IFormView {

    private final IDataModel model;
    private final List<String> updated = new ArrayList<>();

    public FormView(DynamicObject bill) {
        this.model = new DataModel(bill);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void updateView(String key) {
        updated.add(key);
    }

    /** Kept as "key:row". */
    @Override
    public void updateView(String key, int row) {
        updated.add(key + ":" + row);
    }

    public List<String> getUpdated() {
        return updated;
    }
}
