// Stands in for the IAB Open Measurement service script (omsdk-v1.js), which is not available here.
