// Stand-in for the hosting platform's interface kd.bos.bill.IBillWebApiPlugin,
// written for this project (not the platform's code).
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * A web API entry: the platform hands it the request parameters and returns its result.
 */
public interface IBillWebApiPlugin {

    ApiResult doCustomService(Map<String, Object> params);
}
