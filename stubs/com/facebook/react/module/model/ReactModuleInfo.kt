// Stand-in for React Native's ReactModuleInfo: what a package says of one of its modules.
package com.facebook.react.module.model

class ReactModuleInfo(
  val name: String,
  className: String,
  canOverrideExistingModule: Boolean,
  needsEagerInit: Boolean,
  hasConstants: Boolean,
  isCxxModule: Boolean,
  isTurboModule: Boolean,
)
