/*
 * Stand-in for the WebSphere Application Server deployment task
 * (com.ibm.websphere.management.application.client.AppDeploymentTask), which no public registry
 * serves. A task is one step of preparing an archive for deployment; its data is a table whose
 * first row holds the column names and whose further rows hold the values.
 */
package com.ibm.websphere.management.application.client;

public class AppDeploymentTask {

    private final String name;

    private String[][] taskData;

    AppDeploymentTask(String name, String[][] taskData) {
        this.name = name;
        this.taskData = taskData;
    }

    public String getName() {
        return name;
    }

    public String[][] getTaskData() {
        return taskData;
    }

    public void setTaskData(String[][] taskData) {
        this.taskData = taskData;
    }

    /**
     * @return whether the table holds no value rows.
     */
    public boolean isTaskEmpty() {
        return taskData == null || taskData.length < 2;
    }
}
