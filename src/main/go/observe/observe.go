// Package observe looks a URL's host up and GETs it, for the probe and the control.
package observe

import (
	"context"
	"io"
	"net"
	"net/http"
)

type Observation struct {
	Addrs      []string `json:"addrs"`
	StatusCode int      `json:"status_code"`
	BodyLength int64    `json:"body_length"`
	Failure    any      `json:"failure"`
}

// URL observes input; Addrs is nil when the DNS lookup failed.
func URL(ctx context.Context, client *http.Client, input string) (o Observation) {
	req, err := http.NewRequestWithContext(ctx, "GET", input, nil)
	if err == nil {
		if o.Addrs, err = net.DefaultResolver.LookupHost(ctx, req.URL.Hostname()); err == nil {
			var resp *http.Response
			if resp, err = client.Do(req); err == nil {
				o.StatusCode = resp.StatusCode
				o.BodyLength, err = io.Copy(io.Discard, resp.Body)
				resp.Body.Close()
			}
		}
	}
	if err != nil {
		o.Failure = err.Error()
	}
	return o
}
