package opux.sockets.messages

import opux.data.AutomationTask

class AutomationTaskData : Payload {

    var name: String

    val data: MutableList<AutomationTask>

    /**
     * Construct with Data to Load.
     *
     * @param task Task to Include in Create Payload.
     */
    constructor(task: AutomationTask) {
        // Both constructors use the same name; a single task becomes a one-element list.
        name = "automation_tasks"
        data = mutableListOf()
        data.add(task)
    }

    /**
     * Construct with Data to Load.
     *
     * @param tasks Tasks to Include in Create Payload.
     */
    constructor(tasks: List<AutomationTask>) {
        name = "automation_tasks"
        data = mutableListOf()
        // The list is new, but the tasks themselves are shared with the caller.
        data.addAll(tasks)
    }
}
