package obvilia

import "errors"

type WebConnectivityConfig struct {
	Callbacks ExperimentCallbacks
	Input     string
}

type WebConnectivityResults struct {
	KibiBytesReceived float64
	KibiBytesSent     float64
	Measurement       string
}

func (s *Session) WebConnectivity(ctx *Context, config *WebConnectivityConfig) (*WebConnectivityResults, error) {
	return nil, errors.New("web connectivity: not implemented")
}
