/*
 * Onboarding state posted when the app is no longer in first launch.
 */
package app.onboarding

class Completed : OnboardingState()
