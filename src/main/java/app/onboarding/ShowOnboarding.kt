/*
 * Onboarding state saying whether the onboarding activity should be shown.
 */
package app.onboarding

class ShowOnboarding(val shouldShowOnboardingActivity: Boolean) : OnboardingState()
