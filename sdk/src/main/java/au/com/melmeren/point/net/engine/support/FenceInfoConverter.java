package au.com.melmeren.point.net.engine.support;

import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.point.net.engine.FenceInfo;

/**
 *  Simple helper class to convert from a Fence (returned from a Request) to a FenceInfo
 *  that is used to represent a 'basic' version of a Fence detail
 */
public class FenceInfoConverter {
    /**
     * A null fence gives null; otherwise only the id, application id, description, geometry and
     * name are carried over.
     */
    public static FenceInfo toFenceInfo(Fence fence) {
        if (fence == null){
            return null;
        } else {
            FenceInfo fenceInfo = new FenceInfo(fence.getID());

            fenceInfo.setApplicationId(fence.getApplicationId());
            fenceInfo.setDescription(fence.getDescription());
            fenceInfo.setGeometry(fence.getGeometry());
            fenceInfo.setName(fence.getName());

            return fenceInfo;
        }
    }
}
