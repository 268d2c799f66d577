/*
 * Unlike most replies here, the payload sits in a nested data object, which is null until set.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Reply to adding a module list.
 */
public class CreateModuleListResult extends BaseResult {

    private CreateModuleListResultInfo data;

    public CreateModuleListResultInfo getData() {
        return data;
    }

    public void setData(CreateModuleListResultInfo data) {
        this.data = data;
    }
}
