/**
 * Makes non-null the default for parameters across the operations package.
 */
@ParametersAreNonnullByDefault
package com._1c.chassis.app.instance.operations;

import com.e1c.annotations.ParametersAreNonnullByDefault;
