/*
 * Answers every route-factory request by delegating directly to RouteHelper.forRequest.
 */
package routing;

import routes.Request;
import routes.Route;

public class RouteFactory implements Route.RouteFactory {
    @Override
    public Route create(Request request) {
        return RouteHelper.forRequest(request);
    }
}
