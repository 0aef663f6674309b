/*
 * Sorts PluginModel objects by ascending id using the id difference; ids 3 and 7 give -4, so id 3
 * comes first. The stored controller is not read by compare.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.admin.models.PluginModel;

import java.util.Comparator;

class JsonController$2 implements Comparator<PluginModel> {
    final JsonController controller;
    JsonController$2(final JsonController jsonController) {
        super();
        this.controller = jsonController;

    }
    @Override
    public int compare(final PluginModel o, final PluginModel o2) {
        return o.getId() - o2.getId();
    }
}
