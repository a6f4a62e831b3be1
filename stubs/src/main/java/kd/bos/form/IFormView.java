// Stand-in for the host platform: a bill's form view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    void updateView(String key);

    void updateView(String key, int row);
}
