// Stand-in for the host's polled data with several instances per poll (its instance values live in table InstanceData).
package com.adventnet.nms.poll;

public class MultiplePolledData extends PolledData {
    private static final long serialVersionUID = 1L;

    public MultiplePolledData() {
        setIsMultiplePolledData(true);
    }
}
