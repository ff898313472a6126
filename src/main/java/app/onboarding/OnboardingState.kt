/*
 * Closed root of the onboarding states that the manager's subject carries.
 */
package app.onboarding

sealed class OnboardingState
