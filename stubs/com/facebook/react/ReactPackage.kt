// Stand-in for React Native's ReactPackage: something that serves native modules to a host.
package com.facebook.react

interface ReactPackage
