/**
 * Parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.chassis.app.instance.operations.os.service;

import com.e1c.annotations.ParametersAreNonnullByDefault;
